/*
 * Posts form fields as a UTF-8 URL-encoded body and returns the response text. Every kind of
 * failure returns null rather than throwing.
 */
package com.valtero.mall.util;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpPostUtil {
	private static final String TAG = "valtero.mall";

	/**
	 * 以表单方式POST到url，返回响应内容；连接失败或状态码不是200时返回null
	 */
	public static String HttpPostResult(String url, List<NameValuePair> nameValuePairs) {
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
			// Any status other than 200, redirects included, gives null, so callers need only one
			// null check.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			// Errors from encoding, connecting or reading the body are logged at info level and
			// swallowed.
			Log.i(TAG, "" + e);
			return null;
		}
	}
}
