/*
 * Base for the app's Volley requests. It holds the callback, the raw body and the form params, and
 * sends each request with a 15-second timeout and no retries. It adds auth headers when an e-mail
 * is cached. Subclasses supply parseNetworkResponse, and whatever that returns reaches
 * deliverResponse, which sorts it into the callback's error or success methods.
 */
package com.valbeto.valbeto.requests;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.utils.DigestUtils;

import io.realm.RealmObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ApiRequest extends Request {
  protected ApiCallback listener;
  protected String body;
  protected Map params;

  public ApiRequest(int method, String url, Map params, String body, ApiCallback listener) {
    // Null is passed as Volley's own error listener because errors are routed to the ApiCallback
    // in deliverError instead.
    super(method, url, null);
    this.listener = listener;
    this.body = body;
    this.params = params;
    // A 15000 ms timeout with zero retries, so a slow call fails once and is not resent.
    setRetryPolicy(new DefaultRetryPolicy(15000, 0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
  }

  @Override
  public void deliverError(VolleyError error) {
    if (listener == null) return;
    this.listener.onErrorFunctional(error);
  }

  @Override
  protected void deliverResponse(Object object) {
    if (listener == null) return;
    // A GenericResponse that carries errors goes to onErrorFunctionalJSON. Lists and Realm objects
    // go to onResponseHTTP, and any other type is dropped without a callback.
    if (object instanceof GenericResponse) {
      GenericResponse genericResponse = (GenericResponse) object;
      if (genericResponse.getErrors() != null) {
        this.listener.onErrorFunctionalJSON(genericResponse);
      } else {
        this.listener.onResponseHTTP(genericResponse);
      }
    } else if (object instanceof List) {
      this.listener.onResponseHTTP(object);
    }else if (object instanceof RealmObject) {
      this.listener.onResponseHTTP(object);
    }
  }

  public byte[] getBody() {
    return this.body.getBytes();
  }

  // Signs the request with a token derived from the last logged-in e-mail
  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    CacheManager cachePreferences = CacheManager.getInstance();
    String lastEmailLoggedIn = cachePreferences.getStringPref("lastEmailLoggedIn");
    if (!TextUtils.isEmpty(lastEmailLoggedIn)) {
      // The token is the MD5 of the e-mail followed by the app's token string resource, so the
      // header changes whenever the cached e-mail does.
      String emailToken = String.format("%s%s", lastEmailLoggedIn,
          cachePreferences.context.getString(R.string.token));
      String authToken = DigestUtils.getMd5Hash(emailToken);
      Map<String, String> headers = new HashMap<>();
      headers.put("Auth-Token", authToken);
      headers.put("Email", lastEmailLoggedIn);
      return headers;
    } else {
      // Without a cached e-mail the request goes out with Volley's default headers.
      return super.getHeaders();
    }
  }

  @Override
  protected Map<String, String> getParams() {
    return this.params;
  }
}
