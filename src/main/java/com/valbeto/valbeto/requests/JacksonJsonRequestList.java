/*
 * Volley request that parses a JSON response body into a list through the Jackson helper. It picks
 * the error model when the body contains the text "errors" and the target class otherwise. Results
 * are typed as Object so either kind of list can be delivered, and an empty or unparseable body
 * yields an empty list instead of an error.
 */
package com.valbeto.valbeto.requests;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.valbeto.valbeto.helpers.ParserJacksonHelper;
import com.valbeto.valbeto.models.common.GenericResponse;

import java.util.ArrayList;
import java.util.Map;

/**
 * Extension to handle Server-Client comm using Jackson in order to parse the
 * responses into POJO List + handle basic request types (POST, GET)
 */
public class JacksonJsonRequestList<T> extends AbstractJacksonJsonRequest<Object> {

    protected final Class<T> mClass;

    public JacksonJsonRequestList(int method, String jsonUrl, Map<String, String> params, String requestBody,
                                  ESBResponseListener listener, Class<T> clazz) {
        super(method, jsonUrl, params, requestBody, listener);
        this.mClass = clazz;
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {

        String json = new String(response.data);
        try {
            if (!TextUtils.isEmpty(json)) {
                // The check is a plain substring match, so a body containing "errors" anywhere,
                // even inside a value, is parsed as GenericResponse.
                Object obj = json.contains("errors")
                        ? ParserJacksonHelper.parseListNode(GenericResponse.class, json)
                        : ParserJacksonHelper.parseListNode(mClass, json);
                return Response.success(obj, getCacheEntry());
            }
        } catch (Exception e) {
            VolleyLog.d("IOException mapping the json string %s", json);
        }

        return Response.success(new ArrayList<T>(), getCacheEntry());
    }
}
