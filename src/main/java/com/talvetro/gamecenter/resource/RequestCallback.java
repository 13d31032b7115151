package com.talvetro.gamecenter.resource;

/**
 * Failure half of every request callback; each request adds its own onSuccess.
 */
public interface RequestCallback {
	public void onFail(String reason);
}
