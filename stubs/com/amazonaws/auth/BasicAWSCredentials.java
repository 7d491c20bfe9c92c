/*
 * Stand-in for the AWS SDK's BasicAWSCredentials (com.amazonaws.auth): a plain key/secret pair.
 */
package com.amazonaws.auth;

public class BasicAWSCredentials implements AWSCredentials {

	private final String accessKey;
	private final String secretKey;

	public BasicAWSCredentials(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public String getAWSAccessKeyId() {
		return accessKey;
	}

	public String getAWSSecretKey() {
		return secretKey;
	}
}
