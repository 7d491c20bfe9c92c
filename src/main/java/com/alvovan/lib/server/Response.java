/*
 * Generic reply holding a result word and a data string.
 */
package com.alvovan.lib.server;

public class Response {
	
	/**
	 * runRequest treats every result except RESULT_FAIL as success.
	 */
	public static final String RESULT_SUCESS = "success";
	public static final String RESULT_FAIL = "fail";
	
	public String result;
	public String data;
}
