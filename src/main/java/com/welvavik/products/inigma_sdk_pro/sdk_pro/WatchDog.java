/*
 * Wraps CountdownTimer behind a one-method Observer: Start passes the seconds to start3 and relays
 * the timer's onTimeout, and Stop calls stop.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import la.droid.qr.inigma.CountdownTimer;

/**
 * The SDK's name for CountdownTimer: OnTimeout comes the given number of seconds after Start,
 * unless Stop comes first.
 */
public class WatchDog extends CountdownTimer {

	public interface Observer {
		void OnTimeout();
	}

	public void Start(int seconds, final Observer observer) {
		start3(seconds, new TimeoutListener() {
			@Override
			public void onTimeout() {
				observer.OnTimeout();
			}
		});
	}

	public void Stop() {
		stop();
	}
}
