/*
 * Stand-in for the Facebook SDK 3.x Response (com.facebook): the answer of a local Request (callers only check it is there).
 */
package com.facebook;

public class Response {
}
