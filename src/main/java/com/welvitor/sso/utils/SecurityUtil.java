package com.welvitor.sso.utils;

import com.welvitor.sso.model.Authenticator;
import com.welvitor.sso.model.Ticket;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SecurityUtil {

	private static Logger _logger = Logger.getLogger(SecurityUtil.class);

	private SecurityUtil() {
	}

	/**
	 * md5散列加密运算
	 * 
	 * @param pwd
	 * @return
	 * @throws Exception
	 */
	public static String md5Hash(String pwd) throws Exception {
		MessageDigest m = MessageDigest.getInstance("MD5");
		m.update(pwd.getBytes("UTF-8"));
		byte s[] = m.digest();

		return UnicodeFormatter.bytesToHexStr(s).toLowerCase();
	}

	/**
	 * 验证客户端口的Authenticator是否合法
	 * 
	 * @param register
	 *            Map 内存登记表
	 * @param tgt
	 *            Ticket 票证对象
	 * @param authenticator
	 *            Authenticator 客户端口验证信息
	 * @return boolean 合法返回 true,非法返回 false
	 */
	public static synchronized boolean validate(Map register, Ticket tgt,
			Authenticator authenticator, String serviceId) {
		boolean result = false;

		if (!tgt.getSeviceId().equalsIgnoreCase(serviceId)) {
			return false;
		}

		// check any different userId
		if (!tgt.getUserId().equalsIgnoreCase(authenticator.getUserId())) {
			return false;
		}
		// check any different ip
		if (!tgt.getIp().equalsIgnoreCase(authenticator.getIp())) {
			return false;
		}

		// check for challenge
		Object value = null;
		synchronized (register) {
			value = register.get(tgt);
		}
		if (value == null) {
			result = true;
		} else if (value instanceof Authenticator) {
			// check for challenge
			Authenticator old = (Authenticator) value;
			if ((authenticator.getChallenge() - old.getChallenge()) > 0) {
				result = true;
			} else {
				result = false;
			}
		}

		// check for lifetime and startTime
		if (result) {
			result = validate(tgt);
		}

		if (result) {
			synchronized (register) {
				register.put(tgt, authenticator);
			}
		}

		_logger.debug(new StringBuffer("validate(").append(tgt.toString())
				.append(",").append(authenticator.toString()).append(
						") and result= ").append(result).toString());

		return result;
	}

	/**
	 * 验证客户端口的Ticket是否合法
	 * 
	 * @param register
	 *            Map 内存登记表
	 * @param tgt
	 *            Ticket 票证对象
	 * @param request
	 *            HttpServletRequest 客户端请求
	 * @return boolean 合法返回 true,非法返回 false
	 */
	public static synchronized boolean validate(Map register, Ticket tgt,
			HttpServletRequest request, String serviceId) {
		boolean result = false;

		if (!tgt.getSeviceId().equalsIgnoreCase(serviceId)) {
			return false;
		}

		// check any different ip
		if (!tgt.getIp().equalsIgnoreCase(request.getRemoteAddr())) {
			return false;
		}

		_logger.debug(new StringBuffer("register.size()=").append(
				register.size()).toString());

		// check for challenge
		Object value = null;
		synchronized (register) {
			value = register.get(tgt);
		}
		if (value == null) {
			_logger.debug("value==null");
			result = true;
		} else {
			_logger.debug(new StringBuffer("value=").append(value.toString())
					.toString());
			if (value instanceof Ticket) {
				Ticket old = (Ticket) value;
				_logger.debug(new StringBuffer("old.hashCode()=").append(
						old.hashCode()).toString());
			}

			result = false;
		}

		_logger.debug(new StringBuffer("result=").append(result).toString());

		// check for lifetime and startTime
		if (result) {
			result = validate(tgt);
		}

		if (result) {
			synchronized (register) {
				register.put(tgt, tgt);
			}
		}
		_logger.debug(new StringBuffer("register.size()=").append(
				register.size()).toString());

		return result;
	}

	/**
	 * 验证TGT中Ticket是否有效。
	 * 
	 * @param tgt
	 *            Ticket 需要验证的票
	 * @return boolean 合法返回 true,非法返回 false
	 */
	private static boolean validate(Ticket tgt) {
		boolean result = false;
		Date now = new Date();
		Date lifeTime = new Date(tgt.getLifeTime());
		result = now.before(lifeTime);
		return result;
	}

	public static void main(String[] args) throws Exception {
		String serverpassword = "password";
		System.out.println(SecurityUtil.md5Hash(serverpassword));
		System.out
				.println(new StringBuffer("serverpassword=").append(
						serverpassword).toString());
	}

}
