/*
 * Polls a condition while advancing the Robolectric main looper, and returns the first result that
 * is neither null nor false.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.Supplier;

/** 让主线程的 Looper 运行，直到后台线程送来的结果出现 */
class MainLooper {
	static <T> T until(Supplier<T> result) throws InterruptedException {
		// 200 rounds with a 25 ms real sleep each give background threads about five seconds
		// before the wait fails.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			T value = result.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}
}
