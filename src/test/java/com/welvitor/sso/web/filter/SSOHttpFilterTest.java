package com.welvitor.sso.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.welvitor.sso.Constants;
import com.welvitor.sso.model.Authenticator;
import com.welvitor.sso.model.Ticket;
import com.welvitor.sso.security.BlockTEASecurityManagerImpl;

import java.io.File;

import javax.servlet.http.Cookie;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SSOHttpFilterTest {

	private static final String SIGN_IN = "http://localhost:8081/sso?serviceId=1&fromHttpFilter=fromHttpFilter";

	private static final long HOUR = 3600000L;

	private static int sessionKeys = 0;

	private final BlockTEASecurityManagerImpl securityManager = new BlockTEASecurityManagerImpl();

	private final SSOHttpFilter filter = new SSOHttpFilter();

	private String shareKey;

	/** 按容器的方式用web.xml的初始化参数初始化过滤器 */
	@Before
	public void initFromWebXml() throws Exception {
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/webapp/WEB-INF/web.xml"));
		MockFilterConfig config = new MockFilterConfig("SSOHttpFilter");
		NodeList params = webXml.getElementsByTagName("init-param");
		for (int i = 0; i < params.getLength(); i++) {
			NodeList pair = params.item(i).getChildNodes();
			config.addInitParameter(text(pair, "param-name"), text(pair, "param-value"));
		}
		shareKey = config.getInitParameter("shareKey");
		filter.init(config);
	}

	private static String text(NodeList nodes, String name) {
		for (int i = 0; i < nodes.getLength(); i++) {
			if (name.equals(nodes.item(i).getNodeName())) {
				return nodes.item(i).getTextContent();
			}
		}
		return null;
	}

	private static Ticket ticket(String serviceId, String ip, long lifeTime) {
		long now = System.currentTimeMillis();
		Ticket ticket = new Ticket();
		ticket.setUserId("7");
		ticket.setUserName("张三");
		ticket.setIp(ip);
		ticket.setSeviceId(serviceId);
		ticket.setStartTime(now);
		ticket.setLifeTime(now + lifeTime);
		ticket.setSessionKey("548E9C2DD5BB6EF4AC334E0C9233A3" + (++sessionKeys));
		return ticket;
	}

	private static MockHttpServletRequest request(String uri, MockHttpSession session) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", uri);
		req.setServerPort(8080);
		req.setServletPath(uri);
		req.setSession(session);
		return req;
	}

	/** 过滤一次请求，返回放行后的请求，未放行返回null */
	private Object pass(MockHttpServletRequest req, MockHttpServletResponse rsp) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(req, rsp, chain);
		return chain.getRequest();
	}

	@Test
	public void servicesUrlPassesWithNoCheck() throws Exception {
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		assertNotNull(pass(request("/services/echo", new MockHttpSession()), rsp));
		assertNull(rsp.getRedirectedUrl());
		assertNotNull(pass(request("/logo.png", new MockHttpSession()), rsp));
	}

	@Test
	public void noTicketIsSentToSignIn() throws Exception {
		String[] uris = { "/index.html", "/photo.jpg.html", "/help/services/index.html" };
		for (int i = 0; i < uris.length; i++) {
			MockHttpServletResponse rsp = new MockHttpServletResponse();
			assertNull(uris[i], pass(request(uris[i], new MockHttpSession()), rsp));
			assertEquals(SIGN_IN, rsp.getRedirectedUrl());
		}
	}

	@Test
	public void ticketParameterSignsInAndRedirectsWithoutIt() throws Exception {
		Ticket ticket = ticket("1", "127.0.0.1", 8 * HOUR);
		String cipher = securityManager.encrypt(ticket.toString(), shareKey);
		MockHttpSession session = new MockHttpSession();
		MockHttpServletRequest req = request("/index.html", session);
		req.addParameter(Constants.TICKET_ST, cipher);
		MockHttpServletResponse rsp = new MockHttpServletResponse();

		assertNull(pass(req, rsp));
		assertEquals("http://localhost:8080/index.html", rsp.getRedirectedUrl());
		assertEquals(cipher, rsp.getCookie(Constants.TICKET_ST).getValue());
		assertEquals(ticket, session.getAttribute(Constants.TICKET_ST));
		assertEquals("张三", session.getAttribute(Constants.SSO_APP_USER_NAME));
		assertNotNull(pass(request("/index.html", session), new MockHttpServletResponse()));
	}

	@Test
	public void authenticatorSignsInOnceForAChallenge() throws Exception {
		Ticket ticket = ticket("1", "10.1.2.3", 8 * HOUR);
		Authenticator authenticator = new Authenticator();
		authenticator.setUserId(ticket.getUserId());
		authenticator.setIp(ticket.getIp());
		authenticator.setChallenge(1);
		for (int i = 0; i < 2; i++) {
			MockHttpSession session = new MockHttpSession();
			MockHttpServletRequest req = request("/index.html", session);
			req.addParameter(Constants.TICKET_ST, securityManager.encrypt(ticket.toString(), shareKey));
			req.addParameter(Constants.AUTHENTICATOR,
					securityManager.encrypt(authenticator.toString(), ticket.getSessionKey()));
			MockHttpServletResponse rsp = new MockHttpServletResponse();
			pass(req, rsp);
			if (i == 0) {
				assertEquals("http://localhost:8080/index.html", rsp.getRedirectedUrl());
				assertEquals(ticket, session.getAttribute(Constants.TICKET_ST));
			} else {
				assertEquals(SIGN_IN, rsp.getRedirectedUrl());
				assertNull(session.getAttribute(Constants.TICKET_ST));
			}
		}

		// 已单独用过的票证再带Authenticator来：拒绝
		Ticket used = ticket("1", "127.0.0.1", 8 * HOUR);
		String cipher = securityManager.encrypt(used.toString(), shareKey);
		MockHttpServletRequest req = request("/index.html", new MockHttpSession());
		req.addParameter(Constants.TICKET_ST, cipher);
		pass(req, new MockHttpServletResponse());
		authenticator.setIp(used.getIp());
		req = request("/index.html", new MockHttpSession());
		req.addParameter(Constants.TICKET_ST, cipher);
		req.addParameter(Constants.AUTHENTICATOR,
				securityManager.encrypt(authenticator.toString(), used.getSessionKey()));
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		pass(req, rsp);
		assertEquals(SIGN_IN, rsp.getRedirectedUrl());
	}

	@Test
	public void ticketCookieSignsInOneSessionOnce() throws Exception {
		Ticket ticket = ticket("1", "127.0.0.1", 8 * HOUR);
		Cookie cookie = new Cookie(Constants.TICKET_ST, securityManager.encrypt(ticket.toString(), shareKey));
		MockHttpServletRequest req = request("/index.html", new MockHttpSession());
		req.setCookies(cookie);
		MockHttpServletResponse rsp = new MockHttpServletResponse();
		assertNotNull(pass(req, rsp));
		assertNull(rsp.getCookie(Constants.TICKET_ST));

		req = request("/index.html", new MockHttpSession());
		req.setCookies(cookie);
		rsp = new MockHttpServletResponse();
		assertNull(pass(req, rsp));
		assertEquals(SIGN_IN, rsp.getRedirectedUrl());
	}

	@Test
	public void loginPagePassesAndKeepsItsUserName() throws Exception {
		MockHttpSession session = new MockHttpSession();
		assertNotNull(pass(request("/login.html", session), new MockHttpServletResponse()));
		assertNull(session.getAttribute(Constants.SSO_APP_USER_NAME));

		MockHttpServletRequest req = request("/login.html", session);
		req.addParameter("userName", "bob");
		assertNotNull(pass(req, new MockHttpServletResponse()));
		assertEquals("bob", session.getAttribute(Constants.SSO_APP_USER_NAME));
		assertNotNull(pass(request("/index.html", session), new MockHttpServletResponse()));
	}

	@Test
	public void badTicketsAreSentToSignIn() throws Exception {
		String[] ciphers = {
				securityManager.encrypt(ticket("1", "127.0.0.1", HOUR).toString(), "anotherKey"),
				securityManager.encrypt(ticket("2", "127.0.0.1", HOUR).toString(), shareKey),
				securityManager.encrypt(ticket("1", "10.9.9.9", HOUR).toString(), shareKey),
				securityManager.encrypt(ticket("1", "127.0.0.1", -1).toString(), shareKey),
				"not a ticket" };
		for (int i = 0; i < ciphers.length; i++) {
			MockHttpSession session = new MockHttpSession();
			MockHttpServletRequest req = request("/index.html", session);
			req.addParameter(Constants.TICKET_ST, ciphers[i]);
			MockHttpServletResponse rsp = new MockHttpServletResponse();
			assertNull(ciphers[i], pass(req, rsp));
			assertEquals(ciphers[i], SIGN_IN, rsp.getRedirectedUrl());
			assertNull(session.getAttribute(Constants.TICKET_ST));
		}
	}

}
