/*
 * Holds the client-side proof sent with a ticket: user id, IP address and an integer challenge,
 * which the ticket checks compare with the ticket and with the last challenge seen for it. It
 * travels as the three values joined by '#', written by toString and read back by fromString, and
 * equality and hashing both rest on all three values.
 */
package com.welvitor.sso.model;

import com.welvitor.sso.Constants;
import com.welvitor.sso.SSOException;

public class Authenticator {

	/**
	 * 客户端用户ID，用于与服务端TGT比较
	 */
	private String userId;

	/**
	 * 客户端IP地址，用于与服务端TGT比较
	 */
	private String ip;

	/**
	 * 防止重放攻击的VerificationTime
	 */
	private int challenge;

	/**
	 * 设置客户端用户ID
	 * 
	 * @param client
	 */
	public void setUserId(String client) {
		this.userId = client;
	}

	/**
	 * 设置客户端IP地址
	 * 
	 * @param ip
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * 设置防止重放攻击的VerificationTime
	 * 
	 * @param challange
	 */
	public void setChallenge(int challange) {
		this.challenge = challange;
	}

	/**
	 * 得到客户端用户ID
	 * 
	 * @return
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * 得到客户端IP
	 * 
	 * @return
	 */
	public String getIp() {
		return this.ip;
	}

	/**
	 * 得到检验时间
	 * 
	 * @return
	 */
	public int getChallenge() {
		return this.challenge;
	}

	/**
	 * 返回Authenticator内容串
	 */
	public String toString() {
		return new StringBuffer(String.valueOf(this.userId)).append(
				Constants.SSO_SEPERATOR).append(this.ip).append(
				Constants.SSO_SEPERATOR).append(this.challenge).toString();
	}

	/**
	 * 重写hashCode方法
	 */
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * 重写equals方法
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof Authenticator) {
			Authenticator tgt = (Authenticator) obj;
			if (tgt.userId == null) {
				if (this.userId != null) {
					return false;
				}
			} else if (!tgt.userId.equals(this.userId)) {
				return false;
			}
			if (tgt.ip == null) {
				if (this.ip != null) {
					return false;
				}
			} else if (!tgt.ip.equals(this.ip)) {
				return false;
			}

			if (tgt.challenge != this.challenge) {
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * 从内容文本中装载Authenticator
	 * 
	 * @param str
	 *            String Authenticator内容文本
	 * @throws SSOException
	 * @return Authenticator
	 */
	public static Authenticator fromString(String str) throws SSOException {
		Authenticator authenticator = null;
		// A value containing '#' or an empty trailing field changes the part count and is
		// rejected; a non-numeric third part throws NumberFormatException from parseInt instead of
		// SSOException.
		String[] strs = str.split(Constants.SSO_SEPERATOR);
		if (strs.length != 3)
			throw new SSOException(new StringBuffer(
					"Error:parsing str to Authenticator - ").append(str)
					.toString());
		authenticator = new Authenticator();
		authenticator.userId = strs[0];
		authenticator.ip = strs[1];
		authenticator.challenge = Integer.parseInt(strs[2]);

		return authenticator;
	}

}
