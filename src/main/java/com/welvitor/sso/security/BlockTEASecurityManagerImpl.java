package com.welvitor.sso.security;

import com.welvitor.sso.utils.UnicodeFormatter;

import java.nio.charset.StandardCharsets;

/**
 * 
 * 
 * 类用途：修正的Block TEA(XXTEA)加密算法实现，密文以十六进制串表示
 * 
 */
public class BlockTEASecurityManagerImpl implements SecurityManager {

	private static final int DELTA = 0x9E3779B9;

	/**
	 * 加密操作：UTF-8字节补零至整字(至少两字)后加密，返回十六进制串
	 */
	public String encrypt(String str, String key) throws SecurityException {
		byte[] data = str.getBytes(StandardCharsets.UTF_8);
		int[] v = toInts(data, Math.max(2, (data.length + 3) / 4));
		encipher(v, toKey(key));
		return UnicodeFormatter.bytesToHexStr(toBytes(v));
	}

	/**
	 * 解密操作：十六进制串解密后去掉补位的零
	 */
	public String decrypt(String str, String key) throws SecurityException {
		byte[] data;
		try {
			data = UnicodeFormatter.hexStrToBytes(str);
		} catch (IllegalArgumentException ex) {
			throw new SecurityException("Error:cipher text is not hex", ex);
		}
		if (data.length % 4 != 0 || data.length < 8) {
			throw new SecurityException(new StringBuffer(
					"Error:cipher text is not whole words - ").append(str)
					.toString());
		}
		int[] v = toInts(data, data.length / 4);
		decipher(v, toKey(key));
		data = toBytes(v);
		int length = data.length;
		while (length > 0 && data[length - 1] == 0) {
			length--;
		}
		return new String(data, 0, length, StandardCharsets.UTF_8);
	}

	/**
	 * 密钥取UTF-8字节，补零或截取为16字节
	 */
	private static int[] toKey(String key) {
		return toInts(key.getBytes(StandardCharsets.UTF_8), 4);
	}

	/**
	 * 字节按小端序装入n个32位字，不足补零，多余截去
	 */
	private static int[] toInts(byte[] data, int n) {
		int[] v = new int[n];
		for (int i = 0; i < data.length && i < n * 4; i++) {
			v[i >>> 2] |= (data[i] & 0xFF) << ((i & 3) << 3);
		}
		return v;
	}

	/**
	 * 32位字按小端序展开为字节
	 */
	private static byte[] toBytes(int[] v) {
		byte[] data = new byte[v.length * 4];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
		}
		return data;
	}

	private static int mx(int sum, int y, int z, int p, int e, int[] k) {
		return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)))
				^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
	}

	private static void encipher(int[] v, int[] k) {
		int n = v.length;
		int sum = 0;
		int z = v[n - 1];
		for (int rounds = 6 + 52 / n; rounds > 0; rounds--) {
			sum += DELTA;
			int e = (sum >>> 2) & 3;
			for (int p = 0; p < n; p++) {
				int y = v[(p + 1) % n];
				z = v[p] += mx(sum, y, z, p, e, k);
			}
		}
	}

	private static void decipher(int[] v, int[] k) {
		int n = v.length;
		int sum = (6 + 52 / n) * DELTA;
		int y = v[0];
		for (int rounds = 6 + 52 / n; rounds > 0; rounds--) {
			int e = (sum >>> 2) & 3;
			for (int p = n - 1; p >= 0; p--) {
				int z = v[(p + n - 1) % n];
				y = v[p] -= mx(sum, y, z, p, e, k);
			}
			sum -= DELTA;
		}
	}

}
