/*
 * Overlay shown while a request is pending. It closes when MessageUtils.loadingState reads 0 at
 * start, after setContentView or after 500 ms. It also closes when any message reaches the handler
 * it registers in MainActivity.handlers[5], or after a 30-second timeout.
 */
package com.bratazo.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bratazo.doorbell.util.MessageUtils;

public class LoadingActivity extends Activity {
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Handler h = new Handler();
		h.postDelayed(runnable, 30000);

		if (MessageUtils.loadingState == 0) {
			finishView(h);
		}

		MainActivity.handlers[5] = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				MessageUtils.loadingState = 0;
				finishView(h);
			}
		};

		setContentView(R.layout.loading);

		if (MessageUtils.loadingState == 0) {
			finishView(h);
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (MessageUtils.loadingState == 0) {
					finishView(h);
				}
			}
		}, 500);
	}

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The timeout also resets loadingState, and does nothing if the screen is already
			// closing.
			if (!isFinishing()) {
				MessageUtils.loadingState = 0;
				finish();
				overridePendingTransition(0, 0);
			}
		}
	};

	/**
	 * Clears slot 5 so hideLoading stops messaging a closed screen, and cancels the timeout.
	 */
	private void finishView(Handler h) {
		MainActivity.handlers[5] = null;
		finish();
		overridePendingTransition(0, 0);
		h.removeCallbacks(runnable);
	}
}
