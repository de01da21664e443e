/*
 * Parses a JSON array response into a list of the caller's element class, or of GenericResponse
 * when the body mentions errors. ApiRequest then delivers the list to onResponseHTTP.
 */
package com.valbeto.valbeto.requests;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.valbeto.valbeto.helpers.ParserJacksonHelper;
import com.valbeto.valbeto.models.common.GenericResponse;

import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListRequest extends ApiRequest {

  protected final Class responseClass;

  public ListRequest(int method, String url,
                     Map params,
                     String body,
                     ApiCallback listener,
                     Class responseClass) {
    super(method, url, params, body, listener);
    this.responseClass = responseClass;
  }

  @Override
  protected Response parseNetworkResponse(NetworkResponse response) {
    String jsonString = null;
    List list = new ArrayList<RealmObject>();
    try {
      jsonString = new String(response.data);
      if (!TextUtils.isEmpty(jsonString)) {
        // This is a plain substring check, so any body that contains the text errors, even inside
        // a value, is parsed as GenericResponse items.
        if (jsonString.contains("errors")) {
          list = ParserJacksonHelper.parseListNode(
              GenericResponse.class,
              jsonString);
        } else {
          list = ParserJacksonHelper.parseListNode(responseClass, jsonString);
        }
      }
    } catch (Exception e) {
      // Parse failures are only logged. The request still succeeds with the list as last assigned,
      // which is empty if parsing threw.
      VolleyLog.d("IOException mapping the json string %s", jsonString);
    }

    return Response.success(list, getCacheEntry());
  }
}
