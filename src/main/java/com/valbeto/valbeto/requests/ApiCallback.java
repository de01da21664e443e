/*
 * Base for request callbacks: subclasses handle parsed success bodies in onResponseHTTP, and a
 * functional error body is shown on the originating activity.
 */
package com.valbeto.valbeto.requests;

import com.android.volley.VolleyError;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.models.common.GenericResponse;

import java.lang.ref.WeakReference;

public abstract class ApiCallback<T> {
  /**
   * Held weakly so a pending request does not keep an activity alive; once it is collected, error
   * callbacks do nothing.
   */
  private WeakReference<BaseActivity> mCurrentActivityWeak;

  public ApiCallback(BaseActivity currentActivity) {
    mCurrentActivityWeak = new WeakReference<>(currentActivity);
  }

  public void onErrorFunctionalJSON(GenericResponse errors) {
    BaseActivity activity = mCurrentActivityWeak.get();
    if (activity == null) {
      return;
    }
    activity.hideLoading();
    activity.showErrorMessage(errors.getErrors().getMessage());
  }

  public void onErrorFunctional(VolleyError error) {

  }

  abstract public void onResponseHTTP(T response);
}
