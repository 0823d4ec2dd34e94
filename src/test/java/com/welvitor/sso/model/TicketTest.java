package com.welvitor.sso.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvitor.sso.SSOException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TicketTest {

	private static final String SAMPLE = "1#127.0.0.1#0#1188976913600#1189005713600#548E9C2DD5BB6EF4AC334E0C9233A326#username";

	@Test
	public void mainFindsSampleTicketInRegister() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Ticket.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.startsWith(SAMPLE));
		assertTrue(printed, printed.contains("value=" + SAMPLE));
	}

	@Test
	public void ticketAndAuthenticatorReadBackTheirTextForm() throws Exception {
		assertEquals(SAMPLE, Ticket.fromString(SAMPLE).toString());
		Authenticator authenticator = new Authenticator();
		authenticator.setUserId("1");
		authenticator.setIp("127.0.0.1");
		authenticator.setChallenge(42);
		assertEquals(authenticator, Authenticator.fromString(authenticator.toString()));
	}

	@Test
	public void wrongNumberOfFieldsThrows() {
		try {
			Ticket.fromString("1#127.0.0.1#0#1188976913600#1189005713600#548E9C2D");
			fail("ticket");
		} catch (SSOException expected) {
		}
		try {
			Authenticator.fromString("1#127.0.0.1#42#1");
			fail("authenticator");
		} catch (SSOException expected) {
		}
	}

}
