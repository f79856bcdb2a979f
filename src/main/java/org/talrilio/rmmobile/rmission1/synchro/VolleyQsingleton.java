package org.talrilio.rmmobile.rmission1.synchro;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Single Volley RequestQueue for the whole app. The queue is created on first use from the
 * application context, so it outlives the activity that asked for it.
 */
public class VolleyQsingleton {

    private static VolleyQsingleton instance;
    private final Context ctx;
    private RequestQueue requestQueue;

    private VolleyQsingleton(Context context) {
        ctx = context.getApplicationContext();
    }

    public static synchronized VolleyQsingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQsingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx);
        }
        return requestQueue;
    }
}
