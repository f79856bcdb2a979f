package org.talrilio.rmmobile.rmission1.synchro;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * StringRequest whose body is decoded with the charset given to the constructor (e.g. "utf-8"),
 * whatever the response headers say. Without it Volley falls back to ISO-8859-1 when the server
 * names no charset, which spoils accented text.
 */
public class MyStringRequest extends StringRequest {

    private final String charset;

    public MyStringRequest(int method, String url, String charset, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.charset = charset;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String parsed = new String(response.data, charset);
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
