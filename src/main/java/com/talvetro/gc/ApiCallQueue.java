package com.talvetro.gc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Calls kept until a named event (e.g. login done) lets them run. Thread-safe.
 */
public class ApiCallQueue {

	private static final ApiCallQueue sDefault = new ApiCallQueue();
	private final HashMap<String, List<Runnable>> mCalls = new HashMap<String, List<Runnable>>();

	public static ApiCallQueue getDefault() {
		return sDefault;
	}

	/**
	 * Keeps call until excuteApi(name) runs it.
	 */
	public void queue(String name, Runnable call) {
		synchronized (mCalls) {
			List<Runnable> calls = mCalls.get(name);
			if (calls == null) {
				calls = new ArrayList<Runnable>();
				mCalls.put(name, calls);
			}
			calls.add(call);
		}
	}

	/**
	 * Runs the calls queued under name, oldest first, on the calling thread, and drops them.
	 * Calls queued while they run wait for the next excuteApi.
	 */
	public void excuteApi(String name) {
		List<Runnable> calls;
		synchronized (mCalls) {
			calls = mCalls.remove(name);
		}
		if (calls == null) {
			return;
		}
		for (Runnable call : calls) {
			call.run();
		}
	}
}
