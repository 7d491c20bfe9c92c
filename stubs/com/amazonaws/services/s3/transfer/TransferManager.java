/*
 * Stand-in for the AWS SDK's TransferManager (com.amazonaws.services.s3.transfer): no network.
 * uploadDirectory copies the files of a folder into <storage>/<bucket>/<keyPrefix>/ of the AmazonS3 stand-in
 * (the local folder given by the system property "s3.stub.dir") before it returns.
 */
package com.amazonaws.services.s3.transfer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;

public class TransferManager {

	private final AmazonS3 s3;

	public TransferManager(AmazonS3 s3) {
		this.s3 = s3;
	}

	public MultipleFileUpload uploadDirectory(String bucketName, String keyPrefix, File directory,
			boolean includeSubdirectories) {
		File target = new File(new File(s3.getStorageDirectory(), bucketName), keyPrefix == null ? "" : keyPrefix);
		try {
			copy(directory, target, includeSubdirectories);
		} catch (IOException e) {
			throw new AmazonS3Exception("Upload of " + directory + " failed: " + e.getMessage(), e);
		}
		return new MultipleFileUpload();
	}

	private static void copy(File from, File to, boolean includeSubdirectories) throws IOException {
		File[] files = from.listFiles();
		if (files == null) {
			throw new IOException("not a directory: " + from);
		}
		Files.createDirectories(to.toPath());
		for (File file : files) {
			if (file.isDirectory()) {
				if (includeSubdirectories) {
					copy(file, new File(to, file.getName()), true);
				}
			} else {
				Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
