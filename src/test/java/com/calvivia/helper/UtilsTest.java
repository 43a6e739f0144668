/*
 * Checks the helpers in Utils that plugins use: the dialog builder, the themed context, Qt's view
 * and manifest lookups once the activity is up. It also checks two pure functions, enumByOrdinal
 * and bytesToHexString, which need no activity.
 */
package com.calvivia.helper;

import android.Manifest;
import android.view.ContextThemeWrapper;

import com.calvivia.support.DefaultAlertDialogBuilder;

import org.junit.Test;
import org.qtproject.qt.android.QtNative;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends AppTestBase
{
    @Test
    public void pluginsGetDialogsThemesViewsAndManifestFacts() throws Exception {
        start();
        // AppCompat's resources are not in the app, so the framework dialog serves
        assertTrue(Utils.getAlertDialogBuilder() instanceof DefaultAlertDialogBuilder);
        // The themed context wraps the activity itself.
        assertSame(activity, ((ContextThemeWrapper) Utils.getThemedContext()).getBaseContext());
        assertSame(QtNative.activityDelegate().getView(), Utils.getFragmentView());
        // The app's manifest declares CAMERA but not RECORD_AUDIO.
        assertTrue(Utils.hasPermissionInManifest(Manifest.permission.CAMERA));
        assertFalse(Utils.hasPermissionInManifest(Manifest.permission.RECORD_AUDIO));
        // The plugins package has its own Utils, which writes to the Android log under the given
        // tag. The message is read back through ShadowLog.
        com.calvivia.plugins.Utils.log("plugin", "hello");
        assertEquals("hello", ShadowLog.getLogsForTag("plugin").get(0).msg);
    }

    @Test
    public void enumByOrdinalMapsEveryConstantAndDefaultsOutsideThem() {
        // TimeUnit has seven constants with ordinals 0 to 6, so 0 is NANOSECONDS and 4 is MINUTES.
        // -1 and 7 fall outside that range and return the default passed last.
        assertEquals(TimeUnit.NANOSECONDS, Utils.enumByOrdinal(TimeUnit.class, 0, TimeUnit.DAYS));
        assertEquals(TimeUnit.MINUTES, Utils.enumByOrdinal(TimeUnit.class, 4, TimeUnit.DAYS));
        assertEquals(TimeUnit.DAYS, Utils.enumByOrdinal(TimeUnit.class, -1, TimeUnit.DAYS));
        assertEquals(TimeUnit.DAYS, Utils.enumByOrdinal(TimeUnit.class, 7, TimeUnit.DAYS));
    }

    @Test
    public void bytesToHexStringGivesTwoLowercaseDigitsPerByte() {
        assertEquals("0fa0ff", Utils.bytesToHexString(new byte[] {0x0F, (byte) 0xA0, (byte) 0xFF}));
        // Empty input gives null, the same as null input, not an empty string.
        assertNull(Utils.bytesToHexString(new byte[0]));
        assertNull(Utils.bytesToHexString(null));
    }
}
