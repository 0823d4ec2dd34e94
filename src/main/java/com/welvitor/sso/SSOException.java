/*
 * Checked exception for single sign-on failures that can wrap a cause. Its stack-trace printers
 * skip any chain of RemoteException wrappers and print the first other cause instead, and
 * getStackTraceAsString captures that printed output as text.
 */
package com.welvitor.sso;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;

/**
 * 
 * 
 * 类用途：单点登陆异常类。
 * 
 */
public class SSOException extends Exception {

	public SSOException(final String pDetail, final Throwable pCause) {
		super(pDetail, pCause);
	}

	public SSOException(final String pDetail) {
		super(pDetail);
	}

	public SSOException(final Throwable pCause) {
		super(pCause);
	}

	public final void printStackTrace(PrintStream ps) {
		Throwable ex = getCause();
		if (ex == null) {
			super.printStackTrace(ps);
		}
		// Follows RemoteException.detail links until a non-remote cause is found, prints only that
		// one and stops; the exception's own trace is printed only when it has no cause at all.
		while (ex != null) {
			if (!(ex instanceof RemoteException)) {
				ex.printStackTrace(ps);
				break;
			}
			ex = ((RemoteException) ex).detail;
		}
	}

	public final void printStackTrace(PrintWriter pw) {
		Throwable ex = getCause();
		if (ex == null) {
			super.printStackTrace(pw);
		}
		while (ex != null) {
			if (!(ex instanceof RemoteException)) {
				ex.printStackTrace(pw);
				break;
			}
			ex = ((RemoteException) ex).detail;
		}
	}

	public final String getStackTraceAsString() {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		printStackTrace(pw);

		return sw.toString();
	}

	public static void main(String[] args) throws Exception {

		final Exception ex0 = new Exception("hehe");

		final SSOException ex = new SSOException("help", ex0);
		final SSOException ex2 = new SSOException(ex);
		ex2.printStackTrace();
	}

}
