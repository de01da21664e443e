/*
 * Four values that tell apart default, other-user, group and community rankings.
 */
package com.valbeto.valbeto.enums;

public enum ShowRankingType {
    Default, OtherUser, Group, Community
}
