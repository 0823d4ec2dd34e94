package com.welvitor.sso.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BlockTEASecurityManagerImplTest {

	private static final String TICKET = "1#127.0.0.1#1#1188976913600#1189005713600#548E9C2DD5BB6EF4AC334E0C9233A326#张三";

	private final SecurityManager securityManager = new BlockTEASecurityManagerImpl();

	@Test
	public void decryptGivesBackEncryptedChineseTicket() throws Exception {
		String cipher = securityManager.encrypt(TICKET, "shareKey");
		assertEquals(cipher.toUpperCase(), cipher);
		assertEquals(TICKET, securityManager.decrypt(cipher, "shareKey"));
	}

	@Test
	public void anotherKeyDoesNotGiveItBack() throws Exception {
		String cipher = securityManager.encrypt(TICKET, "shareKey");
		assertNotEquals(TICKET, securityManager.decrypt(cipher, "otherKey"));
	}

	@Test
	public void malformedCipherTextThrows() {
		String[] malformed = { "XYZ0ABCD12345678", "0123456789ABCDE", "0123456789" };
		for (int i = 0; i < malformed.length; i++) {
			try {
				securityManager.decrypt(malformed[i], "shareKey");
				fail(malformed[i]);
			} catch (SecurityException expected) {
			}
		}
	}

}
