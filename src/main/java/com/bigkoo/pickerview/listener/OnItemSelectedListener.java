/*
 * Callback that receives the integer index of a selected item.
 */
package com.bigkoo.pickerview.listener;

public interface OnItemSelectedListener {
	void onItemSelected(int index);
}
