/*
 * Abstract base for the app's screens. onCreate sets a shared frame layout (activity_base unless a
 * subclass overrides getActualContentViewLayout), inflates the subclass's own layout into that
 * frame's content_frame container, and looks up the toolbar title and buttons. Each time fragments
 * resume, refreshContent runs, and it does nothing unless overridden. The remaining methods give
 * subclasses and helpers such as AccountHelper a common spinner, alert dialogs and keyboard
 * hiding.
 */
package com.valbeto.valbeto;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valbeto.valbeto.models.listShowWS.Show;

public abstract class BaseActivity extends AppCompatActivity {

    protected TextView mTitle;
    protected ImageButton menuButton;
    protected ImageButton friendsButton;
    protected int menuTopMargin;
    protected Show show;

    protected abstract int getLayoutId();

    protected int getActualContentViewLayout() {
        return R.layout.activity_base;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActualContentViewLayout());
        // This must follow setContentView, because getContainerView looks up content_frame in the
        // frame that was just set, and the subclass layout is attached there.
        getLayoutInflater().inflate(getLayoutId(), getContainerView(), true);
        mTitle = findViewById(R.id.toolbar_title);
        menuButton = findViewById(R.id.toolbar_menu_button);
        friendsButton = findViewById(R.id.toolbar_friends_button);
        menuTopMargin = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        refreshContent();
    }

    protected void refreshContent() {
    }

    public ViewGroup getContainerView() {
        return findViewById(R.id.content_frame);
    }

    public ImageButton getActionBarButtonR() {
        return friendsButton;
    }

    public void showLoading() {
        // The spinner is looked up in the current layout on every call. A frame from an overridden
        // getActualContentViewLayout therefore needs a view with this id.
        findViewById(R.id.spinner).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        findViewById(R.id.spinner).setVisibility(View.GONE);
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showErrorMessage(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.error_dialog_title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showDefaultError() {
        showErrorMessage(getString(R.string.no_connection));
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
