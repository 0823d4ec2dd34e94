package com.welvitor.sso.utils;

/**
 * 
 * 
 * 类用途：字节数组与十六进制字符串互相转换
 * 
 */
public class UnicodeFormatter {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private UnicodeFormatter() {
	}

	/**
	 * 字节数组转为十六进制字符串，每字节两位大写
	 * 
	 * @param bytes
	 *            byte[] 字节数组
	 * @return String 十六进制字符串
	 */
	public static String bytesToHexStr(byte[] bytes) {
		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			buf.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]).append(
					HEX_DIGITS[bytes[i] & 0x0F]);
		}
		return buf.toString();
	}

	/**
	 * 十六进制字符串转为字节数组
	 * 
	 * @param hex
	 *            String 十六进制字符串
	 * @throws IllegalArgumentException
	 *             长度为奇数或含非十六进制字符
	 * @return byte[] 字节数组
	 */
	public static byte[] hexStrToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException(new StringBuffer(
					"odd length hex string: ").append(hex).toString());
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException(new StringBuffer(
						"not a hex string: ").append(hex).toString());
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

}
