/*
 * Uploads one photo as a multipart POST and parses the JSON reply into responseClass. The
 * multipart entity is built once in the constructor. Volley then takes the content type and body
 * from it and passes the reply through parseNetworkResponse. deliverResponse hands the parsed
 * object to the ApiCallback, whose onErrorFunctional also receives network errors.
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

public class PhotoUploadRequest extends Request {

  private static final String TAG = "PhotoUploadRequest";
  private final HttpEntity entity;
  private final Class responseClass;
  private ApiCallback listener;

  public PhotoUploadRequest(String url,
                            File photo,
                            Class responseClass,
                            ApiCallback listener) {
    // The method reference binds the listener's onErrorFunctional as Volley's error listener, so
    // listener must be non-null at this point.
    super(Method.POST, url, listener::onErrorFunctional);
    this.responseClass = responseClass;
    this.listener = listener;
    entity = buildEntity(photo);
  }

  private HttpEntity buildEntity(File photo) {
    MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
    String photoName = photo.getName();
    // The part is named "photo", is always labelled image/jpeg whatever the file's real format,
    // and carries the file's name as the upload filename.
    multipartEntityBuilder.addBinaryBody("photo", photo,
        ContentType.create("image/jpeg"), photoName);
    return multipartEntityBuilder.build();
  }

  @Override
  protected void deliverResponse(Object response) {
    listener.onResponseHTTP(response);
  }

  @Override
  public byte[] getBody() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      // Serializes the whole multipart body, boundaries included, into memory; on IOException,
      // whatever was written so far is returned.
      entity.writeTo(bos);
    } catch (IOException e) {
      VolleyLog.e("IOException writing to ByteArrayOutputStream");
    }
    return bos.toByteArray();
  }

  @Override
  public String getBodyContentType() {
    // Taken from the entity so that the header carries the same boundary string as the body.
    return entity.getContentType().getValue();
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return super.getHeaders();
  }

  @Override
  protected Response parseNetworkResponse(NetworkResponse response) {
    String jsonString = null;
    try {
      jsonString = new String(response.data);
      Log.e(TAG, jsonString);
      if (!TextUtils.isEmpty(jsonString)) {
        Object parsedObject =
            ParserJacksonHelper.parse(
                responseClass,
                jsonString);
        return Response.success(parsedObject, getCacheEntry());
      }
    } catch (Exception e) {
      VolleyLog.d("IOException mapping the json string %s", jsonString);
    }
    return null;
  }
}
