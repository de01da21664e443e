/*
 * Holds the data for one menu row: its label, a drawable resource id for its icon, a group label
 * with related ids, and a dark flag, each read through plain accessors.
 */
package com.valbeto.valbeto.menu;

public class MenuEntry {

    private String mName;

    /**
     * Drawable resource id; stays 0 until set, which is also what MenuHelper assigns when a label
     * matches no known entry.
     */
    private int mMenuEntryIcon;

    private String mGroup;

    private String mProfileId;
    private String mGroupId;
    private String mGroupMeId;

    private boolean dark;

    public MenuEntry(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setName(String toEntryName) {
        mName = toEntryName;
    }

    public int getMenuEntryIcon() {
        return mMenuEntryIcon;
    }

    public void setMenuEntryIcon(int menuEntryIcon) {
        mMenuEntryIcon = menuEntryIcon;
    }

    /**
     * Gives "" rather than null when no group was set, so a caller never receives null from this
     * getter.
     */
    public String getGroup() {
        if (mGroup == null)
            return "";
        return mGroup;
    }

    public void setGroup(String toGroup) {
        mGroup = toGroup;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public void setProfileId(String profileId) {
        this.mProfileId = profileId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getGroupMeId() { return mGroupMeId; }

    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    public boolean getDark() {
        return dark;
    }

    public void setDark(boolean dark) {
        this.dark = dark;
    }

}
