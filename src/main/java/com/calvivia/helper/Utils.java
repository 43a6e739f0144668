/*
 * Static helpers for code running inside the Qt-hosted activity, most of them reaching it through
 * QtNative.activity(). They build themed contexts and alert dialog builders, preferring an
 * AppCompat theme from the app's package and otherwise using platform themes. Other helpers map an
 * int to an enum constant, check the manifest's requested permissions, fetch the Qt view by
 * reflection, and hex-encode bytes.
 */
package com.calvivia.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.calvivia.support.AlertDialogBuilderAdapter;
import com.calvivia.support.AppCompatAlertDialogBuilder;
import com.calvivia.support.DefaultAlertDialogBuilder;

import org.qtproject.qt.android.QtActivityDelegate;
import org.qtproject.qt.android.QtNative;

//! \addtogroup android
//! @{

public class Utils
{
    // Constants for Android version specific theme identifiers used by native alert dialogs and other views
    public static final String DEFAULT_THEME = "Theme.DeviceDefault.Light";
    public static final String MATERIAL_THEME = "Theme.Material.Light";
    public static final String APP_COMPAT_THEME = "Theme.AppCompat.Light";
    public static final String DEFAULT_STYLE_DIALOG = "Theme.DeviceDefault.Light.Dialog.Alert";
    public static final String MATERIAL_STYLE_DIALOG = "Theme.Material.Light.Dialog.Alert";
    public static final String APP_COMPAT_STYLE_DIALOG = "Theme.AppCompat.Light.Dialog.Alert";


    // returns main activity of application
    public static Activity getQtActivity()
    {
        return QtNative.activity();
    }

    // creates AlertDialog.Builder with app style
    public static AlertDialogBuilderAdapter getAlertDialogBuilder() {
        // If the androidx classes are not in the app, loading them throws NoClassDefFoundError and
        // the platform builder is used. Both builders are wrapped in AlertDialogBuilderAdapter so
        // callers need not know which one they got.
        try {
            // use AppCompat dialog
            Context context = Utils.getThemedContext(Utils.APP_COMPAT_STYLE_DIALOG, null);
            return new AppCompatAlertDialogBuilder(new AlertDialog.Builder(context));
        }
        catch( NoClassDefFoundError e ) {
            // use default dialog
            String theme = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? Utils.MATERIAL_STYLE_DIALOG : Utils.DEFAULT_STYLE_DIALOG;
            Context context = Utils.getThemedContext(theme, "android");
            return new DefaultAlertDialogBuilder(new android.app.AlertDialog.Builder(context));
        }
    }

    // returns themed context, prefers AppCompat theme over Material theme
    public static Context getThemedContext()
    {
        Activity activity = Utils.getQtActivity();
        // getIdentifier returns 0 when the app's package has no such style, so a positive value
        // means the AppCompat theme is bundled.
        int identifier = activity.getResources().getIdentifier(APP_COMPAT_THEME, "style", activity.getPackageName());
        if(identifier > 0)
            return new ContextThemeWrapper(activity, identifier);
        String theme = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? Utils.MATERIAL_THEME : Utils.DEFAULT_THEME;
        return getThemedContext(theme, "android");
    }

    private static Context getThemedContext(String theme, String package_) {
        Activity activity = Utils.getQtActivity();
        // An unknown theme name yields 0, which is passed to ContextThemeWrapper unchanged.
        int identifier = activity.getResources().getIdentifier(theme, "style", package_ == null ? activity.getPackageName() : package_);
        return new ContextThemeWrapper(activity, identifier);
    }

    // converts int to enum member by ordinal
    public static <T extends Enum<T>> T enumByOrdinal(Class<T> enumeration, int ordinal, T defaultValue) {
        // Constants come back in declaration order, so the array index equals the ordinal. For
        // enum {A, B, C}: 1 gives B, and 3 gives defaultValue.
        T[] constants = enumeration.getEnumConstants();
        // Any negative or out-of-range value returns defaultValue.
        if(ordinal < 0 || ordinal >= constants.length)
            return defaultValue;
        else
            return constants[ordinal];
    }

    // returns true if permission is defined in AndroidManifest.xml
    public static boolean hasPermissionInManifest(String permission) {
        Activity activity = Utils.getQtActivity();
        try {
            // GET_PERMISSIONS fills requestedPermissions; it stays null when the manifest requests
            // none.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if(packageInfo.requestedPermissions != null)
                for(String p : packageInfo.requestedPermissions)
                    if(p.equals(permission))
                        return true;
        }
        catch (PackageManager.NameNotFoundException e) {

        }
        // Also reached when the package lookup fails or no permission matches.
        return false;
    }

    // returns current Fragment view of container activity
    public static ViewGroup getFragmentView() {
        QtActivityDelegate delegate = QtNative.activityDelegate();

        // same as "return delegate.getView();", looked up via reflection
        try {
            // Any failure returns null, including a missing getView method, an invocation error,
            // or a null delegate.
            return (ViewGroup)delegate.getClass().getMethod("getView").invoke(delegate);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. For example, bytes {0x0A,
     * (byte)0xFF} give "0aff". Null or empty input returns null, not an empty string.
     */
    public static String bytesToHexString(final byte[] bytes)
    {
        final StringBuilder builder = new StringBuilder();
        if ((null != bytes) && (bytes.length > 0))
        {
            // One two-char buffer is reused for every byte; append copies its contents each time.
            final char[] chars = new char[2];

            for (int byteIdx = 0; byteIdx < bytes.length; ++byteIdx)
            {
                // >>> promotes the byte to a sign-extended int, and & 0xF keeps only the high
                // nibble, so -1 still gives 'f'.
                chars[0] = Character.forDigit((bytes[byteIdx] >>> 4) & 0xF, 16);
                chars[1] = Character.forDigit((bytes[byteIdx] & 0xF), 16);
                builder.append(chars);
            }

            return builder.toString();
        }

        return null;
    }

}

//! @}
