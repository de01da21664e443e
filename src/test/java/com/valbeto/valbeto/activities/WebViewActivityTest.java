/*
 * Checks that the web page screen loads the expected URL for every WebViewType and shows its
 * spinner only while a page loads. The expected pages sit in an EnumMap, so the loop runs in the
 * enum's declared order and each type gets a freshly started activity.
 */
package com.valbeto.valbeto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbeto.valbeto.AppTest;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.enums.WebViewType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumMap;
import java.util.Map;

public class WebViewActivityTest extends AppTest {

    @Test
    public void loadsThePageOfEachTypeWithTheSpinnerWhileLoading() {
        Map<WebViewType, String> pages = new EnumMap<>(WebViewType.class);
        pages.put(WebViewType.FACEBOOK, "https://www.facebook.com/examplesongapp");
        pages.put(WebViewType.TWITTER, "https://twitter.com/ExampleSongApp");
        pages.put(WebViewType.INSTAGRAM, "https://www.instagram.com/examplesongapp");
        pages.put(WebViewType.ABOUT, "http://www.songapp.example/page2.html");
        pages.put(WebViewType.CALENDAR, "http://eurovisionworld.com/?eurovision=calendar");
        pages.put(WebViewType.ODDS, "http://eurovisionworld.com/?odds=eurovision");
        pages.put(WebViewType.WIWI, "http://wiwibloggs.com/category/news/");
        pages.put(WebViewType.SPOTIFY, "https://open.spotify.com/user/examplesongapp");
        pages.put(WebViewType.YOUTUBE, "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
        // The size check fails the test when a type is added without an expected page.
        assertEquals(WebViewType.values().length, pages.size());

        for (Map.Entry<WebViewType, String> page : pages.entrySet()) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                    .putExtra(WebViewActivity.EXTRA_TYPE, page.getKey());
            WebViewActivity activity = start(WebViewActivity.class, intent);
            WebView web = activity.findViewById(R.id.web_view);
            assertEquals(page.getValue(), shadowOf(web).getLastLoadedUrl());

            // Robolectric's WebView loads nothing, so the screen's own client is called directly:
            // onPageStarted must show the spinner and onPageFinished must hide it.
            WebViewClient client = shadowOf(web).getWebViewClient();
            client.onPageStarted(web, page.getValue(), null);
            assertTrue(visible(activity.findViewById(R.id.spinner)));
            client.onPageFinished(web, page.getValue());
            assertFalse(visible(activity.findViewById(R.id.spinner)));
        }
    }
}
