/*
 * Stand-in for the AWS SDK's ClientConfiguration (com.amazonaws): the local stand-in has no transport to set.
 */
package com.amazonaws;

public class ClientConfiguration {

	public void setProtocol(Protocol protocol) {
	}
}
