/*
 * Shows one web page inside the activity's layout, picked by a WebViewType passed in the launching
 * intent. onCreate reads that type, maps it to a fixed address and loads it in a WebView with
 * JavaScript and DOM storage on. A WebViewClient shows the loading indicator when a page starts
 * and hides it when the page finishes. onPause and onResume pass the activity's lifecycle on to
 * the WebView.
 */
package com.valbeto.valbeto.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbeto.valbeto.R;

import java.lang.reflect.InvocationTargetException;

import com.valbeto.valbeto.enums.WebViewType;

public class WebViewActivity
        extends DrawerActivity {

    /**
     * Intent extra key under which the caller must store a WebViewType; it is read only once, in
     * onCreate.
     */
    public static final String EXTRA_TYPE = WebViewActivity.class.getPackage() + ".type";

    /**
     * Assigned in onCreate and used afterwards by onPause and onResume.
     */
    private WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        // Pages such as the social profiles need scripts and DOM storage to render, so both are
        // enabled before anything loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        String url = null;
        // The extra must be present and be a WebViewType: a null value makes this switch throw
        // NullPointerException, and a type without a case leaves url null.
        switch ((WebViewType) getIntent().getSerializableExtra(EXTRA_TYPE)) {
            case FACEBOOK: {
                url = "https://www.facebook.com/examplesongapp";
                break;
            }
            case TWITTER: {
                url = "https://twitter.com/ExampleSongApp";
                break;
            }
            case INSTAGRAM: {
                url = "https://www.instagram.com/examplesongapp";
                break;
            }
            case ABOUT: {
                url = "http://www.songapp.example/page2.html";
                break;
            }
            case CALENDAR: {
                url = "http://eurovisionworld.com/?eurovision=calendar";
                break;
            }
            case ODDS: {
                url = "http://eurovisionworld.com/?odds=eurovision";
                break;
            }
            case WIWI: {
                url = "http://wiwibloggs.com/category/news/";
                break;
            }
            case SPOTIFY: {
                url = "https://open.spotify.com/user/examplesongapp";
                break;
            }
            case YOUTUBE: {
                url = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";
                break;
            }
        }

        webView.loadUrl(url);
        // Every page start inside the view, including links the user follows, shows the indicator
        // again, and every page finish hides it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls WebView.onPause through reflection, and any reflection failure is ignored so the
        // activity still pauses.
        try {
            Class.forName("android.webkit.WebView")
                 .getMethod("onPause", (Class[]) null)
                 .invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls WebView.onResume the same way, undoing the pause that onPause applied.
        try {
            Class.forName("android.webkit.WebView")
                 .getMethod("onResume", (Class[]) null)
                 .invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {}
    }
}
