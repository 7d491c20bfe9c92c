/*
 * Stand-in for the AWS SDK's Transfer (com.amazonaws.services.s3.transfer): the state of a transfer.
 */
package com.amazonaws.services.s3.transfer;

public interface Transfer {

	enum TransferState {
		Completed
	}

	TransferState getState();
}
