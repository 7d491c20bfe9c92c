/*
 * Stand-in for the AWS SDK's BasicAWSCredentials (com.amazonaws.auth): a key/secret pair the local stand-in does not check.
 */
package com.amazonaws.auth;

public class BasicAWSCredentials implements AWSCredentials {

	public BasicAWSCredentials(String accessKey, String secretKey) {
	}
}
