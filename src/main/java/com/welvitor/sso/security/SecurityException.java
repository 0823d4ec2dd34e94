/*
 * Security-layer variant of SSOException, thrown by SecurityManager encrypt and decrypt, carrying
 * a message and optional cause.
 */
package com.welvitor.sso.security;

import com.welvitor.sso.SSOException;

public class SecurityException extends SSOException {

	/**
	 * 带原因的构造
	 */
	public SecurityException(String detail, Throwable cause) {
		super(detail, cause);
	}

	/**
	 * 带信息的构造
	 */
	public SecurityException(String detail) {
		super(detail);
	}

}
