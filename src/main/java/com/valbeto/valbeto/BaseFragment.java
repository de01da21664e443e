/*
 * Fragment base that gives subclasses their host activity typed as T and forwards show/hide of the
 * loading indicator to it.
 */
package com.valbeto.valbeto;

import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment<T extends BaseActivity> extends Fragment {

    protected View rootView;

    @SuppressWarnings("unchecked")
    public T getSuperActivity() {
        // The cast is unchecked because of erasure, so a host of another type fails only where the
        // result is used as a T.
        return (T) getActivity();
    }

    public void showLoading() {
        // Only valid while attached, since getActivity() is null otherwise and this call would
        // throw.
        getSuperActivity().showLoading();
    }

    public void hideLoading() {
        getSuperActivity().hideLoading();
    }
}
