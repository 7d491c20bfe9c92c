/*
 * Stand-in for the AWS SDK's ClientConfiguration (com.amazonaws): holds the protocol only.
 */
package com.amazonaws;

public class ClientConfiguration {

	private Protocol protocol = Protocol.HTTPS;

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public Protocol getProtocol() {
		return protocol;
	}
}
