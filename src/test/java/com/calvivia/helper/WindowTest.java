/*
 * Drives the window helpers in NativeUtils and checks the result on the activity's window, its
 * decor view, Qt's delegate and the requested orientation. Status bar style and orientation
 * changes report edgeInsetsChanged to the native side only after 500 ms on the main looper, which
 * the tests step through with idleFor.
 */
package com.calvivia.helper;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import org.junit.Test;
import org.qtproject.qt.android.QtActivityDelegate;
import org.qtproject.qt.android.QtNative;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WindowTest extends AppTestBase
{
    private Window window;

    private boolean flag(int flag) {
        return (window.getAttributes().flags & flag) != 0;
    }

    @Test
    public void sleepSoftInputAndStatusBarOpacityReachTheWindow() throws Exception {
        window = start().getWindow();
        // Turning display sleep off keeps the screen on through the decor view, and turning it
        // back on clears that.
        NativeUtils.setDisplaySleepEnabled(false);
        assertTrue(window.getDecorView().getKeepScreenOn());
        NativeUtils.setDisplaySleepEnabled(true);
        assertFalse(window.getDecorView().getKeepScreenOn());

        // Mode 2 maps to pan with an unchanged state. The same value must also appear in Qt's
        // delegate, which is read by reflection.
        NativeUtils.setSoftInputMode(2);
        int mode = LayoutParams.SOFT_INPUT_ADJUST_PAN | LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        assertEquals(mode, window.getAttributes().softInputMode);
        Field field = QtActivityDelegate.class.getDeclaredField("m_softInputMode");
        field.setAccessible(true);
        assertEquals(mode, field.get(QtNative.activityDelegate()));

        NativeUtils.setStatusBarOpacity(0.5f);
        assertTrue(flag(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
        // Opacity becomes the alpha of a black status bar. 0.5 × 255 = 127.5 and 127 is expected,
        // so the fraction is dropped. 1.2 clamps to opaque black and -1 clamps to transparent.
        assertEquals(Color.argb(127, 0, 0, 0), window.getStatusBarColor());
        NativeUtils.setStatusBarOpacity(1.2f);
        assertEquals(Color.BLACK, window.getStatusBarColor());
        NativeUtils.setStatusBarOpacity(-1f);
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
    }

    @Test
    public void statusBarStyleSetsFlagsAndDisplayMetricsThenReportsInsets() throws Exception {
        window = start().getWindow();
        // Reference 5 with style 0 sets full screen. Its insets callback has not arrived at 499 ms
        // and has arrived at 500 ms.
        NativeUtils.setStatusBarStyle(5, 0);
        assertTrue(flag(LayoutParams.FLAG_FULLSCREEN));
        Object[] metrics = QtNative.displayMetrics();
        assertEquals(0, metrics[2]);
        idleFor(499);
        assertEquals("[]", calls());
        idleFor(1);
        assertEquals("[edgeInsetsChanged[5]]", calls());

        // Style 1 leaves full screen and sets a translucent status bar, and style 3 clears the
        // translucency again.
        NativeUtils.setStatusBarStyle(6, 1);
        assertFalse(flag(LayoutParams.FLAG_FULLSCREEN));
        assertTrue(flag(LayoutParams.FLAG_TRANSLUCENT_STATUS));
        NativeUtils.setStatusBarStyle(7, 3);
        assertFalse(flag(LayoutParams.FLAG_TRANSLUCENT_STATUS));
        assertEquals(new Rect(0, 0, 0, 0), NativeUtils.getEdgeInsets());
        NativeUtils.screenOrientationChanged(8);
        idleFor(500);
        // Each of the four requests is reported separately. The three made before a single 500 ms
        // idle all arrive together and none are merged.
        assertEquals("[edgeInsetsChanged[5], edgeInsetsChanged[6], edgeInsetsChanged[7], edgeInsetsChanged[8]]", calls());
        assertTrue(NativeUtils.getStatusBarHeight() > 0);
    }

    @Test
    public void preferredOrientationIsMappedAndDefaultGoesBackToTheLaunchOne() throws Exception {
        start();
        // Each pair is an input value and the orientation it should request. 0 returns to the
        // activity's default orientation rather than to a fixed constant.
        int[][] cases = {{2, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT}, {3, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
                {1, ActivityInfo.SCREEN_ORIENTATION_SENSOR}, {-1, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED},
                {0, activity.getDefaultOrientation()}};
        for (int[] c : cases) {
            NativeUtils.setPreferredScreenOrientation(c[0]);
            assertEquals(c[1], activity.getRequestedOrientation());
        }
    }
}
