/*
 * Callback that receives one string result.
 */
package com.bratazo.doorbell.util;

public interface ICallBack {
	public void callBack(String bak);
}
