/*
 * Integer codes for the message kinds passed to handlers.
 */
package com.bratazo.doorbell.util;

public class MessageState {
	public static final int MSG_CHANGE_TAB = 0; // 切换主页选项状态
	public static final int MSG_READ_DATA = 1; // 读取数据
	public static final int MSG_SEND_DATA = 2; // 发送数据

}
