/*
 * Servlet filter that admits a request to the application only when the user holds a valid single
 * sign-on ticket or reaches one of the application's own login pages, and otherwise redirects to
 * the sign-on server. init reads the settings into static fields, so every instance shares the
 * last configuration read. doFilter then checks, in order, the bypass path prefix, a ticket
 * already in the session, a ticket from a parameter or cookie, and the application's login pages.
 * Ticket replay checks rely on the static register map, which SecurityUtil.validate reads and
 * updates.
 */
package com.welvitor.sso.web.filter;

import com.welvitor.sso.Constants;
import com.welvitor.sso.SSOException;
import com.welvitor.sso.model.Authenticator;
import com.welvitor.sso.model.Ticket;
import com.welvitor.sso.security.BlockTEASecurityManagerImpl;
import com.welvitor.sso.utils.SecurityUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SSOHttpFilter extends HttpServlet implements Filter {

	private FilterConfig filterConfig = null;

	private static Logger _logger = Logger.getLogger(SSOHttpFilter.class);

	/**
	 * 门户提供SSO登陆系统URL
	 */
	private static String ssoServerUrl = null;

	/**
	 * 服务商ID
	 */
	private static String serviceId = null;

	/**
	 * 解密票证用的共享密钥
	 */
	private static String shareKey = null;

	/**
	 * 用户名保存变量
	 */
	private static String userVariableName = null;

	/**
	 * 用户名保存例如：session中
	 */
	private static String userSessionName = null;

	/**
	 * 无需校验直接放行的服务地址
	 */
	private static String servicesUrl = null;

	/**
	 * 应用自身登陆页地址，逗号分隔
	 */
	private static String loginUrl = null;

	/**
	 * Shared across requests and instances; SecurityUtil records each accepted ticket here, mapped
	 * to its latest authenticator or to the ticket itself, so that repeats can be refused.
	 */
	private static Map register = Collections.synchronizedMap(new HashMap());

	private static com.welvitor.sso.security.SecurityManager securityManager = new BlockTEASecurityManagerImpl();

	public void init(FilterConfig paramFilterConfig) throws ServletException {
		this.filterConfig = paramFilterConfig;

		// ssoServerUrl, serviceId, shareKey and servicesUrl are trimmed directly, so each must be
		// configured or init fails with NullPointerException; the other three parameters may be
		// absent and stay null.
		ssoServerUrl = this.filterConfig.getInitParameter("ssoServerUrl")
				.trim();
		_logger.debug(new StringBuffer("ssoServerUrl=")
				.append(ssoServerUrl).toString());

		serviceId = this.filterConfig.getInitParameter("serviceId").trim();
		_logger.debug(new StringBuffer("serviceId=").append(serviceId)
				.toString());

		shareKey = this.filterConfig.getInitParameter("shareKey").trim();
		_logger.debug("shareKey=******");

		userVariableName = this.filterConfig.getInitParameter(
				"userVariableName");
		userVariableName = (userVariableName == null) ? null : userVariableName.trim();
		_logger.debug(new StringBuffer("userVariableName=").append(
				userVariableName).toString());

		userSessionName = this.filterConfig.getInitParameter("userSessionName");
		userSessionName = (userSessionName == null) ? null : userSessionName.trim();
		_logger.debug(new StringBuffer("userSessionName=").append(
				userSessionName).toString());

		servicesUrl = this.filterConfig.getInitParameter("servicesUrl").trim();
		_logger.debug(new StringBuffer("servicesUrl=").append(servicesUrl)
				.toString());

		// servicesUrl
		if (servicesUrl.endsWith("*")) {
			servicesUrl = servicesUrl.substring(0, servicesUrl.length() - 1);
		}

		_logger.debug(new StringBuffer("servicesUrl=").append(servicesUrl)
				.toString());
		loginUrl = this.filterConfig.getInitParameter("loginUrl");
		loginUrl = (loginUrl == null) ? null : loginUrl.trim();
		_logger.debug(new StringBuffer("loginUrl=").append(loginUrl).toString());
	}

	public void doFilter(ServletRequest paramServletRequest,
			ServletResponse paramServletResponse, FilterChain paramFilterChain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) paramServletRequest;
		HttpServletResponse rsp = (HttpServletResponse) paramServletResponse;
		HttpSession session = req.getSession();

		try {
			_logger.debug(new StringBuffer("servicesUrl=").append(servicesUrl)
					.toString());
			// 服务地址直接放行，不做验证
			String path = req.getServletPath()
					+ (req.getPathInfo() == null ? "" : req.getPathInfo());
			// An empty servicesUrl turns the bypass off, since every path would otherwise start
			// with it.
			if (servicesUrl.length() > 0 && path.startsWith(servicesUrl)) {
				_logger.debug("doFilter=doFilter");

				paramFilterChain.doFilter(paramServletRequest,
						paramServletResponse);
				return;
			} else {
				_logger.debug("login procedure...");
			}

			boolean legalUser = false;
			Ticket ticketST = null;
			Authenticator authenticator = null;

			// check session for login user
			Object sessionTicketST = session.getAttribute(Constants.TICKET_ST);
			// A ticket stored in the session by an earlier accepted request is trusted without
			// being checked again.
			if (sessionTicketST == null) {
				_logger.debug("sessionTicketST==null,user has not login ");

				String strTicketST = req.getParameter(Constants.TICKET_ST);
				_logger
						.debug(new StringBuffer("strTicketST=").append(
								strTicketST).toString());

				Cookie cookieTicketST = null;

				Cookie[] cookies = req.getCookies();
				if (cookies != null) {
					for (int i = 0; i < cookies.length; ++i) {
						if (cookies[i] != null
								&& cookies[i].getName().equalsIgnoreCase(
										Constants.TICKET_ST)) {
							cookieTicketST = cookies[i];
							_logger
									.debug(new StringBuffer("cookieTicketST=")
											.append(cookieTicketST.getValue())
											.toString());
							break;
						}
					}
				}

				// The request parameter wins over the cookie; when only the parameter is present
				// it is copied into a cookie so later requests carry the ticket.
				if (!(strTicketST == null && cookieTicketST == null)) {
					_logger.debug("strTicketST != null || cookieTicketST != null");
					strTicketST = (strTicketST == null) ? cookieTicketST
							.getValue() : strTicketST;

					if (cookieTicketST == null) {
						cookieTicketST = new Cookie(Constants.TICKET_ST,
								strTicketST);
						rsp.addCookie(cookieTicketST);
						_logger.debug(new StringBuffer("rsp.addCookie:"
								+ Constants.TICKET_ST + "=").append(strTicketST)
								.toString());
					}

					// The ticket is decrypted with the shared key first because the authenticator
					// is encrypted with the ticket's own session key. A failure here is only
					// logged: if the ticket parsed but the authenticator did not, ticketST stays
					// set and the IP-based check below is used.
					try {
						// process ticketST
						strTicketST = securityManager.decrypt(strTicketST,
								shareKey);
						ticketST = Ticket.fromString(strTicketST);

						// process authenticator
						String strAuthenticator = req
								.getParameter(Constants.AUTHENTICATOR);
						if (strAuthenticator != null) {
							strAuthenticator = securityManager.decrypt(
									strAuthenticator, ticketST.getSessionKey());
							authenticator = Authenticator
									.fromString(strAuthenticator);

							_logger
									.debug(new StringBuffer("strAuthenticator=")
											.append(strAuthenticator)
											.toString());

						}

					} catch (SSOException ex) {

						_logger.error(ex.getStackTraceAsString(), ex);

						this.filterConfig.getServletContext().log(
								ex.getStackTraceAsString());
					}

					if ((ticketST != null) && (authenticator != null)) {
						_logger
								.debug("ticketST!=null&&authenticator != null");

						// Accepts when service id, user id and IP match, the challenge is above
						// the last one recorded for this ticket (or none is recorded), and the
						// lifetime has not yet passed.
						legalUser = SecurityUtil.validate(register, ticketST,
								authenticator, serviceId);

						String fromSSOServer = req
								.getParameter(Constants.FROM_SSO_SERVER);
						if (legalUser
								&& Constants.FROM_SSO_SERVER
										.equals(fromSSOServer)) {
							_logger
									.debug("legalUser&&fromSSOServer.equals(Constants.FROM_SSO_SERVER)");
							// show who he is
							_logger
									.debug("service app server will show who he is");
						}

					} else if (ticketST != null) {
						_logger.debug("ticketST!=null");

						// Without an authenticator the ticket must match service id and remote
						// address, be unexpired, and not already be in the register, so it is
						// accepted only once.
						legalUser = SecurityUtil.validate(register, ticketST,
								req, serviceId);
					}
				}
			} else {

				_logger.debug("user has login");

				ticketST = (Ticket) sessionTicketST;

				legalUser = true;
			}

			// if knowed legal user,add it in session
			if (legalUser) {
				_logger.debug("legal user");

				// get appUserName
				String appUserName = ticketST.getUserName();

				session.setAttribute(Constants.TICKET_ST, ticketST);
				session.setAttribute(Constants.SSO_APP_USER_NAME, appUserName);

				// phrase #1
				if (req.getParameter(Constants.TICKET_ST) == null)
					paramFilterChain.doFilter(paramServletRequest,
							paramServletResponse);
				else {
					// A request that still carries the ticket parameter is redirected to its URL
					// without the query string, so the ticket drops out of the address; the next
					// request is admitted from the session.
					_logger.debug("Redirect self to remove parameter");
					// phrase #2
					rsp.sendRedirect(req.getRequestURL().toString());
				}
				return;
			} else {
				/**
				 * unLogin user
				 */
				_logger.debug(new StringBuffer("loginUrl=")
						.append(loginUrl).toString());

				String[] loginUrlList = null;

				if (loginUrl != null) {
					loginUrlList = loginUrl.split(",");
				}

				// The application's own login pages, matched by full request URL, and requests for
				// image files pass through without a ticket.
				if (containItem(loginUrlList, req.getRequestURL().toString())) {
					// The chain runs first so the application's login has already run; the user
					// name is then copied into the session from the first non-null session
					// attribute listed in userSessionName, else from the first request parameter
					// listed in userVariableName.
					paramFilterChain.doFilter(paramServletRequest,
							paramServletResponse);

					// for app login to set app user to session
					Object objUserName = null;

					// try to get userName from session
					if (session.getAttribute(Constants.SSO_APP_USER_NAME) == null
							&& userSessionName != null
							&& userSessionName.trim().length() > 0) {
						String[] SessionNames = userSessionName.split(",");

						for (int i = 0; i < SessionNames.length; i++) {
							objUserName = session.getAttribute(SessionNames[i]);
							if (objUserName != null) {
								session
										.setAttribute(
												Constants.SSO_APP_USER_NAME,
												objUserName);
								_logger.debug(new StringBuffer(SessionNames[i])
										.append("=").append(objUserName)
										.toString());
								break;
							}
						}
					}

					if (session.getAttribute(Constants.SSO_APP_USER_NAME) == null
							&& userVariableName != null
							&& userVariableName.trim().length() > 0) {
						String[] variableNames = userVariableName.split(",");

						for (int i = 0; i < variableNames.length; i++) {
							objUserName = req.getParameter(variableNames[i]);
							if (objUserName != null) {
								session
										.setAttribute(
												Constants.SSO_APP_USER_NAME,
												objUserName);
								_logger.debug(new StringBuffer(
										variableNames[i]).append("=").append(
										objUserName).toString());
								break;
							}
						}
					}

					return;
				}

				// If User has logined
				if (session.getAttribute(Constants.SSO_APP_USER_NAME) != null) {
					paramFilterChain.doFilter(paramServletRequest,
							paramServletResponse);
					return;
				}
			}

			_logger.debug("illegal user");

			// Example: ssoServerUrl "/sso/login" and serviceId "3" redirect to
			// "/sso/login?serviceId=3&fromHttpFilter=fromHttpFilter".
			StringBuffer targetURL = new StringBuffer(ssoServerUrl);
			targetURL.append("?").append(Constants.SERVICE_ID)
					.append("=").append(serviceId);
			targetURL.append("&").append(Constants.FROM_HTTP_FILTER).append(
					"=").append(Constants.FROM_HTTP_FILTER);
			_logger.debug(new StringBuffer("targetURL=").append(targetURL)
					.toString());

			rsp.sendRedirect(targetURL.toString());

		} catch (ServletException sx) {
			// Both handlers log the failure through log4j and the servlet context, then rethrow
			// the original exception unchanged.
			SSOException ssoEx = new SSOException(sx);
			_logger.error(ssoEx.getStackTraceAsString(), ssoEx);
			this.filterConfig.getServletContext().log(
					ssoEx.getStackTraceAsString());
			throw sx;
		} catch (IOException iox) {

			SSOException ssoEx = new SSOException(iox);
			_logger.error(ssoEx.getStackTraceAsString(), ssoEx);
			this.filterConfig.getServletContext().log(
					ssoEx.getStackTraceAsString());
			throw iox;
		}

	}

	public void destroy() {
	}

	/**
	 * 判断字符串数组list是否包含string
	 * 
	 * @param list
	 *            字符串数组
	 * @param str
	 *            对象字符串
	 * @return 包含返回true
	 */
	public boolean containItem(String[] list, String str) {
		// A null list (no loginUrl configured) returns false before the image check, so images
		// pass through only when loginUrl is set. Entries are compared exactly as split, spaces
		// included.
		if (list == null)
			return false;

		boolean flag = false;

		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(str)) {
				flag = true;
				break;
			}
		}

		String[] imgList = { "JPG", "GIF", "JPEG", "PNG", "BMP", "DXF", "CGM",
				"CDR", "WMF", "EMF", "UFO", "EPS" };
		// Text after the first ';' is cut off before the extension test, so
		// "/a/logo.png;jsessionid=x" becomes "/A/LOGO.PNG" and matches ".PNG".
		String path = str.toUpperCase().split(";")[0];
		for (int i = 0; i < imgList.length; i++) {
			if (path.endsWith("." + imgList[i]))
				return true;
		}

		return flag;
	}
}
