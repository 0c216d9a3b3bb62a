/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): a listener for both outcomes that ignores
 * them.
 */
package com.aylanetworks.aylasdk.util;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

public class EmptyListener<T> implements Response.Listener<T>, ErrorListener {
    @Override
    public void onResponse(T response) {
    }

    @Override
    public void onErrorResponse(AylaError error) {
    }
}
