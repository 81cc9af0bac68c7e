/*
 * Unchecked SDK exception that InterstitialConf throws for malformed creative animation settings.
 */
package com.renlanix.sdk;

public class RenlanixException extends UnsupportedOperationException{
	private static final long serialVersionUID = 1L;
	public RenlanixException(String message) {
		super(message);
	}
}
