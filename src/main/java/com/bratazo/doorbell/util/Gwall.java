/*
 * Static UI and formatting helpers. Toasts share one static instance and loading spinners share
 * one static dialog, so a new call closes the previous one before showing its own. The alert and
 * confirm overloads fill in a default title, button label and listeners, then pass everything to
 * one of three base builders. getTextLayout builds a vertical panel of labeled white text lines,
 * and subZeroAndDot trims a decimal string.
 */
package com.bratazo.doorbell.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.bratazo.doorbell.R;

@SuppressLint("ShowToast")
public class Gwall {
	/**
	 * Holds the last toast shown, so the next call can cancel it first.
	 */
	private static Toast mToast = null;
	private static ProgressDialog progressDialog = null;

	public static void showToast(Context context, String text) {
		// Cancelling first makes rapid calls replace the visible toast instead of queueing behind
		// it.
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		mToast.show();
	}

	public static void showToast(Context context, String text, boolean isLong) {
		if (mToast != null) {
			mToast.cancel();
		}
		int showTime = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		mToast = Toast.makeText(context, text, showTime);
		mToast.show();
	}

	/**
	 * Base string variant. The first button text and listener go on the negative slot, and a
	 * second button is added only when btnTxt2 is non-null. The dialog is not cancelable, so only
	 * a button closes it.
	 */
	public static void alert(Context context, String title, String msg, String btnTxt1, String btnTxt2, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener2) {
		Builder adb = new Builder(context)
			.setIcon(R.drawable.xw)
			.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setNegativeButton(btnTxt1, listener);
		if (btnTxt2 != null) {
			adb.setPositiveButton(btnTxt2, listener2);
		}
		adb.show();
	}

	/**
	 * Resource-id variant: passing -1 for btnTxt2 means there is no second button, as the
	 * single-argument alert(Context, int) does.
	 */
	public static void alert(Context context, int title, int msg, int btnTxt1, int btnTxt2, OnClickListener listener, OnClickListener listener2) {
		Builder adb = new Builder(context)
			.setIcon(R.drawable.xw)
			.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setNegativeButton(btnTxt1, listener);
		if (btnTxt2 != -1) {
			adb.setPositiveButton(btnTxt2, listener2);
		}
		adb.show();
	}

	public static void alert(Context context, int title, String msg, int btnTxt1, int btnTxt2, OnClickListener listener, OnClickListener listener2) {
		Builder adb = new Builder(context)
			.setIcon(R.drawable.xw)
			.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setNegativeButton(btnTxt1, listener);
		if (btnTxt2 != -1) {
			adb.setPositiveButton(btnTxt2, listener2);
		}
		adb.create().show();
	}

	public static void alert(Context context, int msg) {
		alert(context, R.string.alert_title, msg, R.string.alert_btn1, -1, null, null);
	}

	/**
	 * Uses a fixed default title and button label with no listener, so tapping the button only
	 * closes the dialog.
	 */
	public static void alert(Context context, String msg) {
		alert(context, "提示", msg, "确定", null, null, null);
	}

	public static void alert(Context context, String title, String msg) {
		alert(context, title, msg, "确定", null, null, null);
	}

	public static void alert(Context context, String title, String msg, String btn, OnClickListener listener) {
		alert(context, title, msg, btn, null, listener, null);
	}

	public static void alert(Context context, String msg, OnClickListener listener) {
		alert(context, "提示", msg, "确定", null, listener, null);
	}

	/**
	 * yesListener ends up on the negative-slot button labeled with the first text and noListener
	 * on the positive slot, because the base alert maps the first button that way.
	 */
	public static void confirm(Context context, String title, String msg, OnClickListener yesListener, OnClickListener noListener) {
		alert(context, title, msg, "确定", "取消", yesListener, noListener);
	}
	
	public static void confirm(Context context, String msg, String b1, String b2, OnClickListener yesListener, OnClickListener noListener) {
		alert(context, "询问", msg, b1, b2, yesListener, noListener);
	}

	/**
	 * whid must be non-null because its length is read directly. Each '-' is spaced out, so "A-01"
	 * becomes "A - 01".
	 */
	public static LinearLayout getTextLayout(Context context, String whid, String inco, String kh, String color, String cm) {
		StringBuffer sb = new StringBuffer();
		int len = whid.length();
		for (int i = 0; i < len; i++) {
			char c = whid.charAt(i);
			if (c == '-') {
				sb.append(" - ");
			}else{
				sb.append(c);
			}
		}
		whid = sb.toString();
		if(inco != null){
			len = inco.length();
			sb = new StringBuffer();
			for (int i = 0; i < len; i++) {
				// Inserts two spaces before every fourth character after the first, so "12345678"
				// becomes "1234  5678".
				if(i != 0 && i%4 == 0){
					sb.append("  ");
				}
				sb.append(inco.charAt(i));
			}
			inco = sb.toString();
		}
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.setGravity(Gravity.LEFT);
		layout.setLayoutParams(lps);
		// One margin object is shared by every TextView added below.
		LayoutParams bps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bps.setMargins(20, 10, 20, 10);
		TextView whidTV = new TextView(context);
		whidTV.setGravity(Gravity.LEFT);
		whidTV.setTextSize(26);
		whidTV.setText("库位: " + whid);
		whidTV.setTextColor(Color.WHITE);
		whidTV.setLayoutParams(bps);
		layout.addView(whidTV);

		// With a null inco, only the location line is shown, and kh, color and cm are ignored.
		if (inco != null) {
			TextView incoTV = new TextView(context);
			TextView khTV = new TextView(context);
			TextView ysTV = new TextView(context);
			TextView cmTV = new TextView(context);
			incoTV.setGravity(Gravity.LEFT);
			incoTV.setTextSize(26);
			incoTV.setText("条码: " + inco);
			incoTV.setTextColor(Color.WHITE);
			incoTV.setLayoutParams(bps);
			khTV.setText("款号: " + kh);
			khTV.setTextSize(26);
			khTV.setTextColor(Color.WHITE);
			khTV.setLayoutParams(bps);
			ysTV.setText("颜色: " + color);
			ysTV.setTextSize(26);
			ysTV.setTextColor(Color.WHITE);
			ysTV.setLayoutParams(bps);
			cmTV.setText("尺码: " + cm);
			cmTV.setTextSize(26);
			cmTV.setTextColor(Color.WHITE);
			cmTV.setLayoutParams(bps);
			
			layout.addView(incoTV);
			layout.addView(khTV);
			layout.addView(ysTV);
			layout.addView(cmTV);
		}
		return layout;
	}

	/**
	 * Closing first keeps the static field pointing at the only spinner that is open.
	 */
	public static void loadding(Context context, String msg) {
		closeLoading();
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	public static void closeLoading() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Only strings with a '.' after the first character are changed. Trailing zeros go first, then
	 * a dangling dot, so "1.500" becomes "1.5" and "2.000" becomes "2". "100" and ".5" stay
	 * unchanged.
	 */
	public static String subZeroAndDot(String s) {
		if (s.indexOf(".") > 0) {
			s = s.replaceAll("0+?$", "");
			s = s.replaceAll("[.]$", "");
		}
		return s;
	}

}
