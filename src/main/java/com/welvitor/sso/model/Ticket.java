/*
 * Single sign-on ticket carrying user id, client IP, service id, start time, expiry time, session
 * key and user name, passed between parties as seven '#'-joined fields. toString and fromString
 * use the same field order, so a parsed ticket prints back to the same text. Tickets act as keys
 * in the shared register map: equality needs the same start time and session key, and the hash
 * uses the session key alone, so equal tickets always hash alike.
 */
package com.welvitor.sso.model;

import com.welvitor.sso.Constants;
import com.welvitor.sso.SSOException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 
 * 类用途：票证
 * 
 */
public class Ticket {
	/**
	 * 客户ID
	 */
	private String userId;

	/**
	 * 请求的TGS服务器ID, TGT则无此项
	 */
	private String seviceId;

	/**
	 * 票证获取时间
	 */
	private long startTime;

	/**
	 * 票证有效截至期限
	 */
	private long lifeTime;

	/**
	 * 会话密钥
	 */
	private String sessionKey;

	/**
	 * 客户端IP地址
	 */
	private String ip;

	/**
	 * 门户用户名称
	 */
	private String userName;

	/**
	 * 设置客户ID
	 * 
	 * @param client
	 */
	public void setUserId(String client) {
		this.userId = client;
	}

	/**
	 * 设置Ticket所在客户端的服务
	 * 
	 * @param server
	 */
	public void setSeviceId(String server) {
		this.seviceId = server;
	}

	/**
	 * 设置获取Ticket时间
	 * 
	 * @param startTime
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * 设置Ticket有效期
	 * 
	 * @param lifeTime
	 */
	public void setLifeTime(long lifeTime) {
		this.lifeTime = lifeTime;
	}

	/**
	 * 设置会话密钥
	 * 
	 * @param sessionKey
	 */
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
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
	 * 设置登陆用户名
	 * 
	 * @param pUserName
	 */
	public void setUserName(String pUserName) {
		this.userName = pUserName;
	}

	/**
	 * 得到客户ID
	 * 
	 * @return
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * 得到请求服务ID
	 * 
	 * @return
	 */
	public String getSeviceId() {
		return this.seviceId;
	}

	/**
	 * 得到TGT创建时间
	 * 
	 * @return
	 */
	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * 得到TGT有效时间
	 * 
	 * @return
	 */
	public long getLifeTime() {
		return this.lifeTime;
	}

	/**
	 * 得到会话密钥
	 * 
	 * @return
	 */
	public String getSessionKey() {
		return this.sessionKey;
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
	 * 得到客户端用户名
	 * 
	 * @return
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * 返回TGT内容串
	 */
	public String toString() {

		// The order is user id, IP, service id, start time, lifetime, session key, user name,
		// which differs from the field declarations; fromString reads the same order.
		return new StringBuffer(String.valueOf(this.userId)).append(
				Constants.SSO_SEPERATOR).append(this.ip).append(
				Constants.SSO_SEPERATOR).append(this.seviceId).append(
				Constants.SSO_SEPERATOR).append(this.startTime).append(
				Constants.SSO_SEPERATOR).append(this.lifeTime).append(
				Constants.SSO_SEPERATOR).append(this.sessionKey).append(
				Constants.SSO_SEPERATOR).append(this.userName).toString();

	}

	/**
	 * 从内容文本中装载Ticket
	 * 
	 * @param str
	 *            String Ticket内容文本
	 * @throws SSOException
	 * @return Ticket
	 */
	public static Ticket fromString(String str) throws SSOException {
		Ticket ticket = null;
		// Because split drops trailing empty strings, an empty user name leaves six parts and is
		// rejected; non-numeric time fields throw NumberFormatException.
		String[] strs = str.split(Constants.SSO_SEPERATOR);

		// 共7项，以#分隔
		if (strs.length != 7) {
			throw new SSOException(new StringBuffer(
					"Error:parsing str to Ticket - ").append(str).toString());
		}

		ticket = new Ticket();
		ticket.userId = strs[0];
		ticket.ip = strs[1];
		ticket.seviceId = strs[2];
		ticket.startTime = Long.parseLong(strs[3]);
		ticket.lifeTime = Long.parseLong(strs[4]);
		ticket.sessionKey = strs[5];
		ticket.userName = strs[6];

		return ticket;

	}

	/**
	 * Hashing only the session key keeps hashCode consistent with equals, which also requires the
	 * session key to match.
	 */
	public int hashCode() {
		return this.sessionKey.hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof Ticket) {
			Ticket tgt = (Ticket) obj;
			// Other fields such as user id and IP are not compared, so two tickets differing only
			// there count as the same register key.
			if (tgt.getStartTime() != this.startTime)
				return false;
			return this.sessionKey.equals(tgt.getSessionKey());
		} else
			return false;
	}

	/**
	 * Parses a sample ticket, stores it in a synchronized map, then parses the same text again:
	 * the fresh object finds the stored value because start time and session key match, not
	 * because it is the same instance.
	 */
	public static void main(String[] args) throws Exception {
		String str = "1#127.0.0.1#0#1188976913600#1189005713600#548E9C2DD5BB6EF4AC334E0C9233A326#username";
		Ticket ticket = Ticket.fromString(str);
		System.out.println(ticket.toString());

		Map register = Collections.synchronizedMap(new HashMap());

		synchronized (register) {
			register.put(ticket, ticket);
		}

		// try to get value
		ticket = Ticket.fromString(str);
		synchronized (register) {
			Object value = register.get(ticket);
			if (value != null) {
				System.out
						.println(new StringBuffer("value=").append(
								value.toString()).toString());
			}
		}

	}

}
