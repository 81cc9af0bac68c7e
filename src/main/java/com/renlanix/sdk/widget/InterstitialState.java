/*
 * Holds an interstitial's lifecycle as one of five values, with NONE as the start and reset value.
 * The plain setters never check the current value; Interstitial decides which transitions happen.
 */
package com.renlanix.sdk.widget;

class InterstitialState {
	static enum State {
		NONE, LOADING, SHOWING, FORWARDING, LOADED
	};

	State is = State.NONE;

	void setLoaded() {
		is = State.LOADED;
	}

	void setLoading() {
		is = State.LOADING;
	}

	void setShowing() {
		is = State.SHOWING;
	}

	void setForwarding() {
		is = State.FORWARDING;
	}

	void clear() {
		is = State.NONE;
	}

	boolean loaded() {
		return is == State.LOADED;
	}

	boolean loading() {
		return is == State.LOADING;
	}

	boolean showing() {
		return is == State.SHOWING;
	}

	boolean fowarding() {
		return is == State.FORWARDING;
	}

	boolean none() {
		return is == State.NONE;
	}
}
