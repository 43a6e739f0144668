/*
 * Checks the whole start path in one test: the application object is the app's own class and is
 * the shared context, the plugin class that is present got its create call with that application,
 * and the launcher activity ends up visible and registered as the Qt activity.
 */
package com.calvivia.helper;

import android.app.Application;

import com.calvivia.plugins.parse.ParseItem;

import org.junit.Test;
import org.qtproject.qt.android.QtNative;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase
{
    @Test
    public void androidStartsTheApplicationThenTheLauncherActivity() throws Exception {
        start();
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof CalviviaApplication);
        assertSame(application, CalviviaApplication.getContext());
        // the present plugin class was loaded and told, the absent ones were skipped
        assertSame(application, ParseItem.created);
        assertTrue(controller.get().isVisible());
        assertSame(activity, QtNative.activity());
    }
}
