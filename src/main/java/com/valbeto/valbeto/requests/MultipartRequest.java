/*
 * Volley POST request that uploads one file as a JPEG multipart form part and parses the JSON
 * reply into the given class. The constructor builds the multipart entity once, and Volley then
 * reads its content type and serialized bytes for the request body. A parsed model is handed to
 * the listener's onResponseHTTP, while network errors go to the listener's onErrorFunctional.
 */
package com.valbeto.valbeto.requests;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.valbeto.valbeto.helpers.ParserJacksonHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class MultipartRequest<T> extends Request<T> {

    private static final String TAG = MultipartRequest.class.getSimpleName();

    private final Class<T> mClass;
    private ESBResponseListener<T> mListener;

    private static final String KEY_PICTURE = "photo";

    private HttpEntity mHttpEntity;

    public MultipartRequest(String url, File file, Class<T> clazz, ESBResponseListener<T> listener) {

        // The method reference is evaluated immediately, so a null listener fails here with a
        // NullPointerException.
        super(Method.POST, url, listener::onErrorFunctional);

        this.mClass = clazz;
        this.mListener = listener;

        mHttpEntity = buildMultipartEntity(file);
    }

    private HttpEntity buildMultipartEntity(File file) {
        MultipartEntityBuilder build = MultipartEntityBuilder.create();

        String filename = file.getName();

        // The part is named "photo" and keeps the file's own name, always labelled image/jpeg
        // whatever the file holds.
        build.addBinaryBody(KEY_PICTURE, file, ContentType.create("image/jpeg"), filename);

        return build.build();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        // The entity's content type carries the multipart boundary, which must match the one
        // written out in getBody.
        return mHttpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            mHttpEntity.writeTo(bos);
        } catch (IOException e) {
            // On a write failure the bytes gathered so far are still returned.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        String json = new String(response.data);
        Log.e(TAG, json);

        try {
            if (!TextUtils.isEmpty(json)) {

                T model = ParserJacksonHelper.parse(mClass, json);

                return Response.success(model, getCacheEntry());
            }
        } catch (Exception e) {
            VolleyLog.d("IOException mapping the json string %s", json);
        }

        return null;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponseHTTP(response);
    }
}
