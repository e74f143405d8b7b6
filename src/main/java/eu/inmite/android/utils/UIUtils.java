package eu.inmite.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.ContextThemeWrapper;

/**
 * Device class and version checks for choosing between the phone and the tablet UI.
 */
public class UIUtils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private static int getScreenSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * A large or extra-large screen.
     */
    public static boolean isTablet(Context context) {
        return getScreenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTabletAndHasHoneycomb(Context context) {
        return hasHoneycomb() && isTablet(context);
    }

    /**
     * A large (not extra-large) screen held in portrait.
     */
    public static boolean isSmallTabletInPortrait(Context context) {
        return getScreenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The context wrapped in the platform's dialog theme, for building dialogs.
     */
    public static Context getDialogThemeContext(Context context) {
        return new ContextThemeWrapper(context, hasHoneycomb() ? android.R.style.Theme_Holo_Dialog : android.R.style.Theme_Dialog);
    }

    /**
     * @return small, normal, large, xlarge or undefined
     */
    public static String getScreenSizeAsString(Context context) {
        switch (getScreenSize(context)) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }
}
