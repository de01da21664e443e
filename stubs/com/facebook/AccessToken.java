// Stand-in for the Facebook SDK: no account is ever signed in, so there is no current token.
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    /**
     * Always true here, unlike the SDK, which compares the expiry date with now.
     */
    public boolean isExpired() {
        return true;
    }
}
