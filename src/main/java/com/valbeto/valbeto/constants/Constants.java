/*
 * Holds string keys built once at class load by appending a suffix to a package's toString text,
 * which for java.lang.Package begins with "package " and then the package name. The first group of
 * keys uses this class's own package. The BUNDLE_ and SHOW_ keys use ShowFragment's package.
 */
package com.valbeto.valbeto.constants;

import com.valbeto.valbeto.fragments.ShowFragment;

public class Constants {

    private static final int TAG_IS_OPEN = 1;

    public static final String SP_LAST_EMAIL_LOGGED_IN = Constants.class.getPackage() + "lastEmailLoggedIn";
    /**
     * This key and the next three contain a %s placeholder, so they must go through String.format
     * before use. Each distinct argument gives a separate key.
     */
    public static final String DID_SEE_SHOW = Constants.class.getPackage() + ".didSeeShow.%s";
    public static final String DID_TREAT_SHOW = Constants.class.getPackage() + ".didTreatShow.%s";
    public static final String HAS_CHANGES_SHOW = Constants.class.getPackage() + ".hasChanges.%s";
    public static final String SENT_TO_SERVER_SHOW = Constants.class.getPackage() + ".sentToServer.%s";
    public static final String NUMBER_SHOW_TREATED = Constants.class.getPackage() + ".showTreated";

    /**
     * Built from ShowFragment's package, so moving that class to another package changes every key
     * below it.
     */
    public static final String BUNDLE_PROFILE = ShowFragment.class.getPackage() + ".profile";
    public static final String BUNDLE_IS_FIRST = ShowFragment.class.getPackage() + ".isFirst";
    public static final String BUNDLE_IS_LAST = ShowFragment.class.getPackage() + ".isLast";
    public static final String BUNDLE_POSITION = ShowFragment.class.getPackage() + ".position";
    public static final String BUNDLE_IS_COMMUNITY = ShowFragment.class.getPackage() + ".isCommunity";
    public static final String BUNDLE_GROUP = ShowFragment.class.getPackage() + ".group";

    public static final String SHOW_INTRO = ShowFragment.class.getPackage() + ".showIntro";
    public static final String SHOW_NQ = ShowFragment.class.getPackage() + ".showNQ";

}
