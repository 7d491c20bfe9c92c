/*
 * Stand-in for the AWS SDK's MultipleFileUpload (com.amazonaws.services.s3.transfer): the result of a
 * directory upload the stand-in TransferManager has already finished.
 */
package com.amazonaws.services.s3.transfer;

public class MultipleFileUpload implements Transfer {

	public static class Progress {
		public double getPercentTransferred() {
			return 100.0;
		}
	}

	/**
	 * Always true, unlike the SDK's.
	 */
	public boolean isDone() {
		return true;
	}

	public Progress getProgress() {
		return new Progress();
	}

	public TransferState getState() {
		return TransferState.Completed;
	}
}
