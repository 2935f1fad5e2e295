package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.os.Handler;
import android.os.Looper;

/**
 * Ends a scan that takes too long: OnTimeout comes the given number of seconds after Start,
 * unless Stop comes first.
 */
public class WatchDog {

	public interface Observer {
		void OnTimeout();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pending;

	public synchronized void Start(int seconds, final Observer observer) {
		Stop();
		pending = new Runnable() {
			@Override
			public void run() {
				observer.OnTimeout();
			}
		};
		handler.postDelayed(pending, seconds * 1000L);
	}

	public synchronized void Stop() {
		if (pending != null) {
			handler.removeCallbacks(pending);
			pending = null;
		}
	}
}
