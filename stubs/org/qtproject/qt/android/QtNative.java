// Stand-in for Qt's org.qtproject.qt.android.QtNative (Qt's Java classes are served by no
// registry): only the members that this project calls, plus the setter the QtActivity stand-in uses.
package org.qtproject.qt.android;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class QtNative
{
    private static Activity m_activity;
    private static QtActivityDelegate m_activityDelegate;
    // content URIs that Qt may open, by their string form
    private static final Map<String, Uri> m_cachedUris = new HashMap<>();
    // the last values given to setApplicationDisplayMetrics, in their order
    private static Object[] m_displayMetrics;

    public static Activity activity() {
        return m_activity;
    }

    public static QtActivityDelegate activityDelegate() {
        return m_activityDelegate;
    }

    public static void setActivity(Activity activity, QtActivityDelegate delegate) {
        m_activity = activity;
        m_activityDelegate = delegate;
    }

    public static Object[] displayMetrics() {
        return m_displayMetrics;
    }

    public static void setApplicationDisplayMetrics(int screenWidthPixels, int screenHeightPixels,
            int availableLeftPixels, int availableTopPixels, int availableWidthPixels,
            int availableHeightPixels, double xdpi, double ydpi, double scaledDensity,
            double density, float refreshRate) {
        m_displayMetrics = new Object[] {screenWidthPixels, screenHeightPixels, availableLeftPixels,
                availableTopPixels, availableWidthPixels, availableHeightPixels, xdpi, ydpi,
                scaledDensity, density, refreshRate};
        Log.i("QtNative", "setApplicationDisplayMetrics " + java.util.Arrays.toString(m_displayMetrics));
    }
}
