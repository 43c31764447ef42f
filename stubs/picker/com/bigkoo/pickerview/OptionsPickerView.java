/*
 * Stand-in for the options picker library that no registry serves: a dialog holding one
 * android.widget.NumberPicker, written from what the settings and device screens call.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * Holds settings until show() builds the picker from each item's String.valueOf; an empty list
 * shows nothing, the start index is clamped, and OK passes the chosen index with zeros for the
 * others.
 */
public class OptionsPickerView<T> {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private final Context context;
	private ArrayList<T> items = new ArrayList<T>();
	private int title;
	private int selected;
	private boolean cyclic = true;
	private OnOptionsSelectListener listener;

	public OptionsPickerView(Context context) {
		this.context = context;
	}

	public void setPicker(ArrayList<T> items) {
		this.items = items;
	}

	public void setTitle(int title) {
		this.title = title;
	}

	public void setSelectOptions(int option) {
		selected = option;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		this.listener = listener;
	}

	public void show() {
		if (items.isEmpty()) {
			return;
		}
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = String.valueOf(items.get(i));
		}
		final NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(names.length - 1);
		picker.setDisplayedValues(names);
		picker.setValue(Math.max(0, Math.min(selected, names.length - 1)));
		picker.setWrapSelectorWheel(cyclic);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(picker)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected = picker.getValue();
						if (listener != null) {
							listener.onOptionsSelect(selected, 0, 0);
						}
					}
				});
		if (title != 0) {
			builder.setTitle(title);
		}
		builder.show();
	}
}
