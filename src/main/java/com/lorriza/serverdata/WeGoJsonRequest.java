package com.lorriza.serverdata;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.Map;

/**
 * A JSON POST to the back end with the stored access token (see WeGoStringRequest).
 */
public class WeGoJsonRequest extends JsonObjectRequest {

    public WeGoJsonRequest(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return WeGoStringRequest.authorizationHeaders();
    }
}
