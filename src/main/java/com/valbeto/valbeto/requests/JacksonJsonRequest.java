package com.valbeto.valbeto.requests;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.valbeto.valbeto.helpers.ParserJacksonHelper;
import com.valbeto.valbeto.models.common.GenericResponse;

import io.realm.RealmObject;

import java.util.Map;

/**
 * Extension to handle Server-Client comm using Jackson in order to parse the
 * responses into POJO + handle basic request types (POST, GET)
 */
public class JacksonJsonRequest<T extends RealmObject> extends AbstractJacksonJsonRequest<T> {

    private static final String TAG = JacksonJsonRequest.class.getSimpleName();

    protected final Class<T> mClass;

    public JacksonJsonRequest(int method, String jsonUrl, Map<String, String> params, String requestBody,
                              ESBResponseListener listener, Class<T> clazz) {
        super(method, jsonUrl, params, requestBody, listener);
        this.mClass = clazz;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json = new String(response.data);
        Log.e(TAG, json);

        try {
            if (!TextUtils.isEmpty(json)) {
                // Error payloads are parsed as GenericResponse and handed on through the same response type
                T model = json.contains("errors")
                        ? (T) ParserJacksonHelper.parse(GenericResponse.class, json)
                        : ParserJacksonHelper.parse(mClass, json);
                return Response.success(model, getCacheEntry());
            }
        } catch (Exception e) {
            VolleyLog.d("IOException mapping the json string %s", json);
        }

        return null;
    }

}
