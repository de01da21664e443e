// Stand-in for the Facebook SDK: an error of the sign-in service.
package com.facebook;

/**
 * This stub has only a no-argument constructor. The SDK's class also takes a message or a cause.
 */
public class FacebookException extends RuntimeException {
}
