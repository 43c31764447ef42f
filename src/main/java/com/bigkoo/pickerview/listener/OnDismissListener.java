/*
 * Callback invoked with one object argument when a dialog closes.
 */
package com.bigkoo.pickerview.listener;

public interface OnDismissListener {
	/**
	 * 对话框关闭监听事件
	 */
	void onDismiss(Object o);
}
