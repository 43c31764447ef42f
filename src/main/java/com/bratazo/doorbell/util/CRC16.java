package com.bratazo.doorbell.util;

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, initial value 0xFFFF) over the bytes that a hex
 * string spells, written as four hex digits with the low byte first.
 */
public class CRC16 {

	public static String getCRC16(String hex) {
		int crc = 0xFFFF;
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			crc ^= Integer.parseInt(hex.substring(i, i + 2), 16);
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return String.format("%02x%02x", crc & 0xFF, crc >> 8);
	}
}
