package com.welvitor.sso.security;

/**
 * 
 * 
 * 类用途：TEA加密算法 标准接口定义
 * 
 */
public interface SecurityManager {

	/**
	 * 加密操作
	 * 
	 * @param str
	 *            String 待加密的内容
	 * @param key
	 *            String 密钥
	 * @throws SecurityException
	 * @return String 加密后的内容
	 */
	public String encrypt(String str, String key) throws SecurityException;

	/**
	 * 解密操作
	 * 
	 * @param str
	 *            String 加密内容
	 * @param key
	 *            String 密钥
	 * @throws SecurityException
	 * @return String 解密后的内容
	 */
	public String decrypt(String str, String key) throws SecurityException;

}
