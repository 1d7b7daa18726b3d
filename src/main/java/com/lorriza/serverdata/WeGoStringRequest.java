package com.lorriza.serverdata;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.lorriza.ApplicationControl;
import com.lorriza.utils.MyPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A GET to the back end with the stored access token, so that a 401 reaches the error listener as
 * an AuthFailureError.
 */
public class WeGoStringRequest extends StringRequest {

    public WeGoStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return authorizationHeaders();
    }

    static Map<String, String> authorizationHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + new MyPreferences(ApplicationControl.getInstance()).getAccessToken());
        return headers;
    }
}
