/*
 * Shows and edits one doorbell unit's settings over the message link in MessageUtils. onCreate
 * wires the controls and installs a reply handler in MainActivity.viewHandler. When an equipment
 * ID was passed, it opens LoadingActivity and sends a "31" read request. Each "31" or "320000"
 * reply is parsed by initEquipmentInfo into the shared field code, which fills the views and
 * builds the direction picker. Every edit sends a "32" write made by splicing a new value into
 * code, so nothing can be written until the first reply arrives.
 */
package com.bratazo.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.bratazo.doorbell.util.Gwall;
import com.bratazo.doorbell.util.MessageState;
import com.bratazo.doorbell.util.MessageUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class EquipmentPropertiesActivity extends Activity {

	/**
	 * Picker index whose selection shows the bell-setting row: 1 for units of type "01", which get
	 * a two-entry list, and 3 otherwise.
	 */
	int mlIndex = 3;
	/**
	 * Hex payload of the last reply with its six-character prefix removed; it is empty until a
	 * reply arrives, and every write is this string with one field replaced.
	 */
	String code = "";
	CheckBox cb;
	LinearLayout lslinear;
	TextView lssettingV, azddsettingV, fxtv;

	ArrayList<String> fxListData;
	OptionsPickerView fxOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.equipment_properties);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);

		TextView top = (TextView) findViewById(R.id.title_text);
		top.setText(R.string.lable_equipmentproperties);

		// Installed before the read request is sent so that its reply is handled here.
		initHandler();

		Intent intent = getIntent();
		final String id = intent.getStringExtra("equipmentID");
		String equipmentName = intent.getStringExtra("equipmentName");

		cb = (CheckBox) findViewById(R.id.ldsetting);
		cb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Nothing is sent before the first reply has filled `code`.
				if (code.length() == 0) {
					return;
				}
				// "01" when checked and "00" when not, written as two hex characters.
				String v = "00";
				if (cb.isChecked()) {
					v = "01";
				}

				// Replaces the two characters before the last two and keeps everything else.
				String msg = code.substring(0, code.length() - 4) + v
						+ code.substring(code.length() - 2);
				MessageUtils.appToMcu("32", "00" + msg);
			}
		});

		lssettingV = (TextView) findViewById(R.id.lssettingV);
		lslinear = (LinearLayout) findViewById(R.id.lssetting);

		azddsettingV = (TextView) findViewById(R.id.azddsettingV);
		azddsettingV.setText(equipmentName);

		final LayoutInflater inflater = LayoutInflater.from(this);
		// One input view is inflated here and reused by every showing of the rename dialog.
		final View view = inflater.inflate(R.layout.input, null);
		final EditText edit = (EditText) view.findViewById(R.id.editText);

		ab = new AlertDialog.Builder(this)
				.setTitle(R.string.edit_sbtitle)
				.setView(view)
				.setPositiveButton(R.string.alert_btn1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// The new name becomes the hex text of its UTF-8 bytes, two
									// characters per byte, so "AB" gives "4142".
									String name = MessageUtils.bytesToHexString(edit
											.getText().toString()
											.getBytes("UTF-8"));

									// The name field holds 32 hex characters, so an empty name or
									// one over 16 bytes is rejected.
									if (name.length() == 0
											|| name.length() > 32) {

										String s = getResources().getString(
												R.string.msg_sbname);

										// The warning text ends with the byte count, which is half
										// the hex length; a 20-byte name shows 20.
										AlertDialog.Builder adb = new AlertDialog.Builder(
												EquipmentPropertiesActivity.this)
												.setIcon(R.drawable.xw)
												.setTitle(
														R.string.edit_sbtitle)
												.setMessage(
														s + name.length() / 2)
												.setCancelable(false)
												.setNegativeButton(
														R.string.alert_btn1,
														null);
										adb.show();
									} else {
										// Shorter names are padded with '0' characters up to 32,
										// so "4142" gets 28 zeros appended.
										String v = "00000000000000000000000000000000";
										int n = 32 - name.length();
										if (n > 0) {
											name += v.substring(0, n);
										}

										// The padded name replaces characters 8 to 40 of code, the
										// same span initEquipmentInfo reads the name from.
										String msg = code.substring(0, 8)
												+ name + code.substring(40);
										MessageUtils.appToMcu("32", "00" + msg);
										edit.setText("");
									}

									((ViewGroup) view.getParent())
											.removeView(view);
									dialog.dismiss();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.alert_btn2, null);
		ab.create();

		findViewById(R.id.azddsetting).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (code.length() > 0) {
							edit.setText(azddsettingV.getText());
							// A view can have only one parent, and the builder makes a new dialog
							// on each show, so the view is detached from the previous dialog
							// before reuse.
							if (view.getParent() != null) {
								((ViewGroup) view.getParent()).removeView(view);
							}
							ab.show();
						} else {
							Toast.makeText(EquipmentPropertiesActivity.this,
									R.string.loading, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});

		// 方向调试选择
		fxtv = (TextView) findViewById(R.id.fxsettingV);
		findViewById(R.id.fxsetting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is built from the first reply.
				if (fxOptions != null) {
					fxOptions.show();
				}
			}
		});

		// The bell-setting screen opens only once a reply has filled code, because gotoBellView
		// reads code characters 42 to 44.
		findViewById(R.id.lssetting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (code.length() > 0) {
					gotoBellView();
				}
			}
		});

		if (id != null) {
			showLoading();
			// Posting the request on the main thread's queue sends it after onCreate returns
			// rather than inline.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MessageUtils.appToMcu("31", "00" + id);
				}
			}, 1);
		}
	}

	private void showLoading() {
		// A nonzero loadingState keeps LoadingActivity open until hideLoading resets it.
		MessageUtils.loadingState = 55;
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setClass(this, LoadingActivity.class);
		if (MessageUtils.loadingState > 0) {
			startActivity(intent);
		}
	}

	/**
	 * Resets the shared loading flag and sends message 88 to the handler that LoadingActivity
	 * registers in slot 5; that handler closes the loading screen on any message.
	 */
	public static void hideLoading() {
		MessageUtils.loadingState = 0;
		if (MainActivity.handlers[5] != null) {
			Message msg = new Message();
			msg.what = 88;
			MainActivity.handlers[5].sendMessage(msg);
		}
	}

	private void initHandler() {
		// Replacing the shared viewHandler routes incoming frames to this screen; finishView
		// clears it again.
		MainActivity.viewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.obj != null) {
						String data = msg.obj.toString();
						switch (msg.what) {
						case MessageState.MSG_READ_DATA:
							if (data.length() >= 24) {
								// Frames shorter than 24 characters are ignored. Longer ones lose
								// 18 leading and 6 trailing characters, leaving a payload whose
								// first six characters name the reply.
								data = data.substring(18, data.length() - 6);
								// A "310000" read reply and a "320000" write reply are parsed the
								// same way, so the reply to an edit also refreshes the screen.
								if (data.length() >= 6
										&& "310000".equals(data
												.substring(0, 6))) {
									initEquipmentInfo(data.substring(6));
								} else if (data.length() >= 6
										&& "320000".equals(data
												.substring(0, 6))) {
									initEquipmentInfo(data.substring(6));
								}
							}
							break;
						// Message kinds 2 and 3 are passed to MessageUtils.alertMsg instead of
						// being parsed.
						case 2:
						case 3:
							MessageUtils.alertMsg(EquipmentPropertiesActivity.this, msg.what);
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					// Any failure while parsing, such as a substring past the end of a short
					// payload, is shown as an alert instead of leaving the handler.
					Gwall.alert(EquipmentPropertiesActivity.this, e.getMessage());
				}
			}
		};
	}

	/**
	 * Records under 40 characters are ignored, leaving code and the views unchanged. The fields
	 * read are the type at 6–8, the name hex at 8–40, the direction at 40–42, the bell index at
	 * 42–44 and the checkbox flag at 44–46.
	 */
	private void initEquipmentInfo(String data) {
		if (data.length() >= 40) {
			code = data;

			String type = data.substring(6, 8);
			String name = data.substring(8, 40);
			String fxlx = data.substring(40, 42);
			String ls = data.substring(42, 44);
			String ydld = data.substring(44, 46);
			int n = 0;
			try {
				n = Integer.parseInt(fxlx);
			} catch (EnumConstantNotPresentException e) {
			}

			fxListData = new ArrayList<String>();

			// Type "01" units get only the last two directions, so stored values 2 and 3 map to
			// list positions 0 and 1; for example, "03" selects fx_4 at position 1.
			if ("01".equals(type)) {
				mlIndex = 1;
				fxListData.add(getResources().getString(R.string.fx_3));
				fxListData.add(getResources().getString(R.string.fx_4));
				if (n >= 2) {
					n -= 2;
				}
			} else {
				mlIndex = 3;
				fxListData.add(getResources().getString(R.string.fx_1));
				fxListData.add(getResources().getString(R.string.fx_2));
				fxListData.add(getResources().getString(R.string.fx_3));
				fxListData.add(getResources().getString(R.string.fx_4));
			}

			fxOptions = new OptionsPickerView<String>(this);
			fxOptions.setPicker(fxListData);
			fxOptions.setTitle(R.string.fx_text);
			fxOptions
					.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
						@Override
						public void onOptionsSelect(int options1, int option2,
								int options3) {
							// Choosing the entry at mlIndex shows the bell-setting row, and any
							// other entry hides it.
							String tx = fxListData.get(options1);
							if (options1 == mlIndex) {
								lslinear.setVisibility(View.VISIBLE);
							} else {
								lslinear.setVisibility(View.GONE);
							}

							// Adds back the 2 removed for type "01" lists, so position 1 is
							// written as 3.
							if (mlIndex == 1) {
								options1 += 2;
							}
							fxtv.setText(tx);

							// The chosen value, one decimal digit from 0 to 3, replaces the single
							// character seven places from the end of code.
							String msg = code.substring(0, code.length() - 7)
									+ options1
									+ code.substring(code.length() - 6);
							MessageUtils.appToMcu("32", "00" + msg);
						}
					});

			fxOptions.setCyclic(false);
			// The label and picker start at the stored direction, and the bell row is shown or
			// hidden by the same rule as a selection.
			fxtv.setText(fxListData.get(n));
			fxOptions.setSelectOptions(n);

			if (n == mlIndex) {
				lslinear.setVisibility(View.VISIBLE);
			} else {
				lslinear.setVisibility(View.GONE);
			}

			cb.setChecked("01".equals(ydld));

			// The bell index is stored from zero and shown from one, so "04" is shown as 5.
			n = Integer.parseInt(ls) + 1;
			lssettingV.setText(getResources().getString(R.string.ls_text) + n);
			azddsettingV.setText(MessageUtils.hexStringToText(name));

			// The loading screen is closed half a second after the views are filled.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					hideLoading();
				}
			}, 500);
		}
	}

	/**
	 * Opens BellSettingActivity with the stored bell index parsed as a decimal int; its result
	 * comes back to onActivityResult with request code 2.
	 */
	private void gotoBellView() {
		Intent intent = new Intent();
		intent.setClass(this, BellSettingActivity.class);
		intent.putExtra("selectIndex", Integer.parseInt(code.substring(42, 44)));
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int selectValue = data.getExtras().getInt("selectValue", 0);
		// Reinstalls this screen's viewHandler, which the bell screen cleared, so replies reach
		// initEquipmentInfo again.
		initHandler();
		// A write is sent only if the returned index differs from the stored one, and the new
		// value's decimal text replaces the single character five places from the end of code.
		if (Integer.parseInt(code.substring(42, 44)) != selectValue) {
			String msg = code.substring(0, code.length() - 5) + selectValue
					+ code.substring(code.length() - 4);
			MessageUtils.appToMcu("32", "00" + msg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// finishView clears viewHandler so later replies no longer reach this screen, and sets
			// a result with reloadList set to true; super still handles the key.
			finishView();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishView() {
		MainActivity.viewHandler = null;
		Intent intent = new Intent();
		intent.putExtra("reloadList", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Builder for the rename dialog, created once in onCreate and shown again each time the name
	 * row is clicked.
	 */
	AlertDialog.Builder ab;
}
