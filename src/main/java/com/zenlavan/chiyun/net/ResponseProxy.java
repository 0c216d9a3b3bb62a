/*
 * Wraps a Volley string listener. Each non-null response is parsed as JSON, and a non-zero "error"
 * field is reported to one static error listener shared by every proxy. The response is then
 * passed unchanged to the wrapped listener, if there is one.
 */
package com.zenlavan.chiyun.net;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseProxy implements Response.Listener<String> {
	private final static String ERROR = "error";
	/**
	 * Static, so the last setOnErrorListener call applies to all instances; with none set, parsing
	 * is skipped.
	 */
	private static onErrorListener sListener;
	private Response.Listener<String> mListener;

	public ResponseProxy(Response.Listener<String> listener) {
		this.mListener = listener;
	}

	public static void setOnErrorListener(onErrorListener listener) {
		sListener = listener;
	}

	@Override
	public void onResponse(String response) {
		if (response != null) {
			if (sListener != null) {
				try {
					int error = new JSONObject(response).getInt(ERROR);
					if (error != 0) {
						sListener.onError(error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	public interface onErrorListener {
		void onError(int error);
	}
}
