/*
 * Stand-in for the AWS SDK's AmazonS3Client (com.amazonaws.services.s3): no network. Its storage is the local
 * folder named by the system property "s3.stub.dir" (default <java.io.tmpdir>/s3-stub), one sub-folder per bucket,
 * so that a local stand-in server can serve the uploaded files.
 */
package com.amazonaws.services.s3;

import java.io.File;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;

public class AmazonS3Client implements AmazonS3 {

	public AmazonS3Client(AWSCredentials credentials, ClientConfiguration configuration) {
	}

	public File getStorageDirectory() {
		return new File(System.getProperty("s3.stub.dir",
				new File(System.getProperty("java.io.tmpdir"), "s3-stub").getPath()));
	}
}
