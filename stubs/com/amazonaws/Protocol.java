/*
 * Stand-in for the AWS SDK's Protocol (com.amazonaws): the transport a client would use (unused locally).
 */
package com.amazonaws;

public enum Protocol {
	HTTP, HTTPS
}
