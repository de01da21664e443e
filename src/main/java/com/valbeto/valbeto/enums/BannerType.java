/*
 * Four banner kinds: a not-sent warning, no internet, and two success variants.
 */
package com.valbeto.valbeto.enums;

public enum BannerType {
    WARNINGNOTSENT, NOINTERNET, SUCCESS, SUCCESS_TOP
}
