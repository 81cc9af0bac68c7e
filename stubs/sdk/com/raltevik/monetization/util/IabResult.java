/*
 * Part of the stand-in for the client of Google Play's billing service, which can't be had here
 * (see IabHelper).
 */
package com.raltevik.monetization.util;

public class IabResult {
	private final int _response;
	private final String _message;

	public IabResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public boolean isSuccess() {
		return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + _message + " (response: " + _response + ")";
	}
}
