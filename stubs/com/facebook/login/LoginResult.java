// Stand-in for the Facebook SDK: the result of a sign-in (never produced: no account signs in).
package com.facebook.login;

/**
 * This stub holds no token or permissions, unlike the SDK's result.
 */
public class LoginResult {

    private LoginResult() {
    }
}
