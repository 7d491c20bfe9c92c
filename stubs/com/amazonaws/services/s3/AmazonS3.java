/*
 * Stand-in for the AWS SDK's AmazonS3 (com.amazonaws.services.s3): the S3 client interface; the stand-in keeps
 * its "buckets" in a local folder (see AmazonS3Client).
 */
package com.amazonaws.services.s3;

import java.io.File;

public interface AmazonS3 {

	File getStorageDirectory();
}
