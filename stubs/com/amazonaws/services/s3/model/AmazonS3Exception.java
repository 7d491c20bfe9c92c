/*
 * Stand-in for the AWS SDK's AmazonS3Exception (com.amazonaws.services.s3.model): an unchecked S3 failure.
 */
package com.amazonaws.services.s3.model;

public class AmazonS3Exception extends RuntimeException {

	public AmazonS3Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
