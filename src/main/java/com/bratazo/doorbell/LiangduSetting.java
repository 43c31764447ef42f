/*
 * Brightness screen with a seek bar from 0 to 9 that shows the level inverted, the progress being
 * 9 minus the level. Releasing the bar stores the level in SettingActivity.selectLiangdu and sends
 * it in a "32" write. Back returns the level as selectValue.
 */
package com.bratazo.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratazo.doorbell.util.MessageUtils;

public class LiangduSetting extends Activity {
	protected static final String TAG = "MainActivity";
	private SeekBar seek;
	private int selectIndex = 0;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		TextView top = (TextView) findViewById(R.id.title_text);
		top.setText(R.string.liangdusetting_title);

		Intent intent = getIntent();
		selectIndex = intent.getIntExtra("selectIndex", 0);

		seek = (SeekBar) findViewById(R.id.mySeekBar);
		seek.setMax(9);
		// Level 0 puts the thumb at the right end and level 9 at the left.
		seek.setProgress(9-selectIndex);

		seek.setOnSeekBarChangeListener(seekListener);
		
		// An empty handler takes over viewHandler, so replies that arrive while this screen is
		// open are dropped.
		MainActivity.viewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
	}

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress 7 gives level 2, sent as "...FF02"; levels stay within 0–9, so "0" plus one
			// digit always makes two characters.
			selectIndex = 9 - seekBar.getProgress();

			SettingActivity.selectLiangdu = selectIndex;

			MessageUtils.appToMcu("32", "00000000FFFFFFFFFF0" + selectIndex);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent intent = new Intent();
			intent.putExtra("selectValue", selectIndex);
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
