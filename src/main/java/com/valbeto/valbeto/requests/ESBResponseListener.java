/*
 * Base callback for server requests: subclasses take the parsed result, and JSON error payloads
 * hide the screen's loader and show the server's message in a dialog.
 */
package com.valbeto.valbeto.requests;

import com.android.volley.VolleyError;
import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.models.common.GenericResponse;

import java.lang.ref.WeakReference;

/**
 * Simple Listener that returns the response from the server
 */
public abstract class ESBResponseListener<T> {

    /**
     * Held weakly so a pending request does not keep a closed activity alive; errors are dropped
     * once it is gone.
     */
    private WeakReference<AbstractActivity> mCurrentActivityWeak;

    public ESBResponseListener(AbstractActivity currentActivity) {
        this.mCurrentActivityWeak = new WeakReference<>(currentActivity);
    }

    public void onErrorFunctional(VolleyError error) {
    }

    public void onErrorFunctionalJSON(GenericResponse err) {
        AbstractActivity activity = mCurrentActivityWeak.get();
        if (activity == null) {
            return;
        }
        activity.hideLoader();

        activity.showDialog(err.getErrors().getMessage());
    }

    abstract public void onResponseHTTP(T response);

}
