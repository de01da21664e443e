/*
 * Turns an array of menu labels into MenuEntry objects, each carrying an icon chosen from its
 * label. buildListFromArray walks the array in order and calls assignMenuEntryDrawableFromName for
 * every label. That method compares the label with localized strings fetched from the Context and
 * returns the matching drawable id. Because the match is on the displayed text, a label gets an
 * icon only if it equals one of these resource strings exactly.
 */
package com.valbeto.valbeto.menu;

import android.content.Context;
import android.text.TextUtils;

import com.valbeto.valbeto.R;

import java.util.ArrayList;

public class MenuHelper {

    /**
     * Returns null, not an empty list, when the array is null or has no elements. Otherwise the
     * list keeps the array's order with one entry per element, duplicates included.
     */
    public static ArrayList<MenuEntry> buildListFromArray(Context context, String[] entryArray) {
        if (entryArray != null && entryArray.length > 0) {
            ArrayList<MenuEntry> entryList = new ArrayList<>();

            for (String string : entryArray) {
                MenuEntry entry = new MenuEntry(string);
                // Labels that match no resource string get icon 0.
                entry.setMenuEntryIcon(assignMenuEntryDrawableFromName(context, string));
                entryList.add(entry);
            }

            return entryList;
        }

        return null;
    }

    /**
     * Tests the label against each resource string in turn and returns the drawable of the first
     * match. A null or empty label, or one matching nothing, yields 0, which Android never uses as
     * a valid resource id. Each test calls context.getString, so the comparison follows the
     * current locale: for example, an English label will not match once the device language
     * changes.
     */
    private static int assignMenuEntryDrawableFromName(Context context, String name) {

        if (!TextUtils.isEmpty(name)) {
            if (name.equals(context.getString(R.string.menu_show_selection))) {
                return R.drawable.menu_show_selection;
            } else if (name.equals(context.getString(R.string.menu_my_purchases))) {
                return R.drawable.my_purchases;
            } else if (name.equals(context.getString(R.string.menu_about))) {
                return R.drawable.menu_about;
            } else if (name.equals(context.getString(R.string.menu_logout))) {
                return R.drawable.menu_logout;
            } else if (name.equals(context.getString(R.string.menu_contact))) {
                return R.drawable.menu_contact;
            } else if (name.equals(context.getString(R.string.menu_facebook))) {
                return R.drawable.menu_facebook;
            } else if (name.equals(context.getString(R.string.menu_twitter))) {
                return R.drawable.menu_twitter;
            } else if (name.equals(context.getString(R.string.menu_instagram))) {
                return R.drawable.menu_instagram;
            } else if (name.equals(context.getString(R.string.menu_wiwi))) {
                return R.drawable.menu_wiwi;
            } else if (name.equals(context.getString(R.string.menu_reset_ratings))) {
                return R.drawable.menu_reset_ratings;
            } else if (name.equals(context.getString(R.string.menu_share_results))) {
                return R.drawable.menu_share_results;
            } else if (name.equals(context.getString(R.string.menu_add_friends))) {
                return R.drawable.my_friends;
            } else if (name.equals(context.getString(R.string.menu_add_groups))) {
                return R.drawable.menu_add_groups;
            } else if (name.equals(context.getString(R.string.menu_community))) {
                return R.drawable.menu_community;
            } else if (name.equals(context.getString(R.string.menu_odds))) {
                return R.drawable.menu_odds;
            } else if (name.equals(context.getString(R.string.menu_youtube))) {
                return R.drawable.menu_youtube;
            } else if (name.equals(context.getString(R.string.menu_calendar))) {
                return R.drawable.menu_calendar;
            } else if (name.equals(context.getString(R.string.menu_spotify))) {
                return R.drawable.menu_spotify;
            } else if (name.equals(context.getString(R.string.menu_settings))) {
                return R.drawable.settings_new;
            } else if (name.equals(context.getString(R.string.all_users))) {
                return R.drawable.avatar_group_community;
            } else if (name.equals(context.getString(R.string.menu_my_favorites))) {
                return R.drawable.menu_favorites;
            } else if (name.equals(context.getString(R.string.menu_my_tops))) {
                return R.drawable.menu_tops;
            }

        }

        return 0;
    }
}
