/*
 * Turns a raw HTTP body into a typed object. Bodies containing the text "errors" are parsed as
 * GenericResponse and all others as the caller's responseClass. The result is handed to Volley
 * together with the request's cache entry.
 */
package com.valbeto.valbeto.requests;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.valbeto.valbeto.helpers.ParserJacksonHelper;
import com.valbeto.valbeto.models.common.GenericResponse;

import java.util.Map;

public class ObjectRequest extends ApiRequest {

  private static final String TAG = "ObjectRequest";

  protected final Class responseClass;

  public ObjectRequest(int method, String url, Map params, String body, ApiCallback listener,
                       Class responseClass) {
    super(method, url, params, body, listener);
    this.responseClass = responseClass;
  }

  @Override
  protected Response parseNetworkResponse(NetworkResponse response) {
    String jsonString =null;
    try {
      jsonString = new String(response.data);
      Log.e(TAG, jsonString);
      if (!TextUtils.isEmpty(jsonString)) {
        Object parsedObject;
        // This is a plain substring test, so any body that mentions "errors" anywhere, even inside
        // an ordinary field value, takes the error branch.
        if (jsonString.contains("errors")) {
          parsedObject =
              ParserJacksonHelper.parse(GenericResponse.class, jsonString);
        } else {
          parsedObject =
              ParserJacksonHelper.parse(responseClass, jsonString);
        }
        return Response.success(parsedObject, getCacheEntry());
      }
    } catch (Exception e) {
      VolleyLog.d("IOException mapping the json string %s", jsonString);
    }
    // Empty bodies and parse failures both end here with null instead of a Response.
    return null;
  }
}
