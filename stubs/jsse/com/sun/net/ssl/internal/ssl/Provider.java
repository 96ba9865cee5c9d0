/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, JDK 8's old name for its JSSE provider,
 * which JDK 17 no longer has. It carries the name of the JDK's own provider, SunJSSE, so
 * Security.addProvider(new Provider()) finds that name installed already and changes nothing:
 * the JDK's JSSE provider stays in charge, as it did on JDK 8.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	public Provider() {
		super("SunJSSE", "17", "stand-in for the JDK's SunJSSE provider");
	}
}
