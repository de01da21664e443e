/*
 * Base for Volley requests whose subclasses parse the network response into a typed result; it
 * supplies shared setup and routes results and errors to an ESBResponseListener. The constructor
 * stores the body, form parameters and listener and sets a 15-second timeout with no retries. When
 * sending, Volley calls getHeaders, which derives an auth token from the last logged-in email held
 * by CacheManager, plus getBody and getParams. After a subclass's parseNetworkResponse,
 * deliverResponse passes the result to the listener, and deliverError forwards failures.
 */
package com.valbeto.valbeto.requests;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.constants.Constants;
import com.valbeto.valbeto.helpers.CryptoHelper;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.common.GenericResponse;

import io.realm.RealmObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractJacksonJsonRequest<T> extends Request<T> {

    public final static int MAX_RETRIES = 0;
    public final static int RESPONSE_TIMEOUT = 15 * 1000;

    protected String mRequestBody;
    protected Map<String, String> mParams;
    protected ESBResponseListener mListener;

    public AbstractJacksonJsonRequest(int method, String jsonUrl, Map<String, String> params,
            String requestBody, ESBResponseListener listener) {
        // The Volley error listener is null because deliverError is overridden to report errors
        // through mListener instead.
        super(method, jsonUrl, null);

        mListener = listener;
        mRequestBody = requestBody;
        mParams = params;

        // With MAX_RETRIES at 0, a request that times out fails after its single attempt, so the
        // backoff multiplier never takes effect.
        setRetryPolicy(
                new DefaultRetryPolicy(RESPONSE_TIMEOUT, MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse networkResponse);

    @SuppressWarnings("unchecked")
    @Override
    protected void deliverResponse(T response) {

        if (mListener == null)
            return;

        // A GenericResponse carrying errors goes to onErrorFunctionalJSON instead of
        // onResponseHTTP. Results that are not a GenericResponse, List or RealmObject are not
        // delivered at all.
        if (response instanceof GenericResponse) {
            if (((GenericResponse) response).getErrors() != null) {
                mListener.onErrorFunctionalJSON((GenericResponse) response);
            } else {
                mListener.onResponseHTTP(response);
            }
        } else if (response instanceof List && mListener != null) {
            mListener.onResponseHTTP(response);
        } else if (response instanceof RealmObject && mListener != null) {
            mListener.onResponseHTTP(response);
        }
    }

    /**
     * Return a map with Request parameters
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Encodes with the platform default charset; mRequestBody must be non-null by the time
        // Volley calls this.
        return mRequestBody.getBytes();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        /**
         * This will set the current token in the request
         */
        CacheManager sharedCache = CacheManager.getInstance();

        String email = sharedCache.getConstant(Constants.SP_LAST_EMAIL_LOGGED_IN);

        if (!TextUtils.isEmpty(email)) {
            String token =
                    String.format("%s%s", email,
                            sharedCache.mApplicationContext
                                    .getString(R.string.facebook_salt));

            token = CryptoHelper.SHA1(token);

            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Auth-Token", token);
            requestHeaders.put("Email", email);

            return requestHeaders;
        }

        // With no stored email, no Auth-Token or Email headers are sent and Volley's default
        // headers are used.
        return super.getHeaders();
    }

    @Override
    public void deliverError(VolleyError e) {
        // Every Volley failure, including a timeout on the single attempt, reaches the listener
        // here.
        if (mListener != null) {
            mListener.onErrorFunctional(e);
        }
    }

}
