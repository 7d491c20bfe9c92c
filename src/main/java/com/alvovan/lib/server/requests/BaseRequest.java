/*
 * Empty marker interface that the request bodies implement, such as the login request.
 */
package com.alvovan.lib.server.requests;

public interface BaseRequest {
}
