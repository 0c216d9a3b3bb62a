package com.zenlavan.chiyun.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.nest.AppApplication;
import com.zenlavan.chiyun.util.LogUtil;

import java.nio.charset.StandardCharsets;

/**
 * Holds the active account and the message generator, and sends the generator's requests (JSON
 * strings) to the device software service with Volley. The service address is the
 * ota_service_url string, or the system property ota.service.url when it is set.
 */
public class MsgHelper {
    private static final String SERVICE_URL_PROPERTY = "ota.service.url";

    private static MsgHelper sInstance;

    private final Context mContext;
    private final MsgGenerator mGenerator;
    private final RequestQueue mQueue;
    private final Gson mGson = new Gson();
    private String mActiveAccount;

    private MsgHelper(Context context) {
        mContext = context;
        mGenerator = new MsgGeneratorAmapImpl(context);
        mQueue = Volley.newRequestQueue(context);
    }

    public static synchronized MsgHelper getInstance() {
        if (sInstance == null) {
            sInstance = new MsgHelper(AppApplication.getInstance());
        }
        return sInstance;
    }

    public MsgGenerator getGenerator() {
        return mGenerator;
    }

    public void setActiveAccount(String account) {
        mActiveAccount = account;
    }

    public String getActiveAccount() {
        return mActiveAccount;
    }

    /**
     * id names the device the request is about; it is only logged.
     */
    public void action(Object tag, String id, Object request, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        LogUtil.d("action for device " + id);
        action(tag, request, listener, errorListener);
    }

    /**
     * Posts the request to the service. The answer goes through ResponseProxy to listener. A null
     * request (the generator builds none) is not sent: errorListener hears of it on the main
     * thread, as it would of a failed request.
     */
    public void action(Object tag, final Object request, Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        if (request == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    errorListener.onErrorResponse(new VolleyError("no request to send"));
                }
            });
            return;
        }
        String url = System.getProperty(SERVICE_URL_PROPERTY, mContext.getString(R.string.ota_service_url));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new ResponseProxy(listener), errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return request.toString().getBytes(StandardCharsets.UTF_8);
            }
        };
        stringRequest.setTag(tag);
        LogUtil.d("action " + request);
        mQueue.add(stringRequest);
    }

    /**
     * Drops every pending request with this tag; their listeners are not called.
     */
    public void cancel(Object tag) {
        mQueue.cancelAll(tag);
    }

    /**
     * Parses a JSON answer into type. Null and non-JSON answers give null.
     */
    public <T> T getResponseData(String response, Class<T> type) {
        if (response == null) {
            return null;
        }
        try {
            return mGson.fromJson(response, type);
        } catch (JsonParseException e) {
            LogUtil.e("not a JSON answer: " + response);
            return null;
        }
    }
}
