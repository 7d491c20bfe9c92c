/*
 * Stand-in for the AWS SDK's AWSCredentials (com.amazonaws.auth): the type of a client's credentials.
 */
package com.amazonaws.auth;

public interface AWSCredentials {
}
