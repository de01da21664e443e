/*
 * Nine constants naming the kinds of page a web view can be opened for.
 */
package com.valbeto.valbeto.enums;

public enum WebViewType {
    FACEBOOK, TWITTER, INSTAGRAM, WIWI, ODDS, CALENDAR, YOUTUBE, SPOTIFY, ABOUT
}
