/*
 * Part of the stand-in for the Facebook SDK 3, a sign-in service that can't be had here (see
 * Session).
 */
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
