package com.talvetro.gc.offline;

import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.DataRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the link of the game's offline config, then downloads it over the config
 * file with Offline.downConfigs on the pool. The callback hears the outcome on the main looper.
 */
public class OfflineRequest extends DataRequest {

	private final String mGameId;
	private final Offline.OfflineCallback mCallback;

	public OfflineRequest(String game_id, Offline.OfflineCallback callback) {
		mGameId = game_id;
		mCallback = callback;
	}

	@Override
	public String getPath() {
		return "offline/config";
	}

	@Override
	public HashMap<String, String> getData() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("game_id", mGameId);
		return data;
	}

	/**
	 * body is {"link": url}. downConfigs blocks, so it runs on the pool, not on the main looper.
	 */
	@Override
	public void onSuccess(String body) {
		final String link;
		try {
			link = new JSONObject(body).getString("link");
		} catch (JSONException e) {
			onFail(FAIL_MSG_PARSE_JSON);
			return;
		}
		DGCInternal.getInstance().getPoolExecutor().execute(new Runnable() {
			public void run() {
				String error = null;
				try {
					Offline.downConfigs(link);
				} catch (RuntimeException e) {
					error = FAIL_MSG_HTTP_IO;
				}
				final String failure = error;
				sHandler.post(new Runnable() {
					public void run() {
						if (failure == null) {
							mCallback.onSuccess();
						} else {
							onFail(failure);
						}
					}
				});
			}
		});
	}

	@Override
	public void onFail(String error) {
		mCallback.onFail(error);
	}
}
