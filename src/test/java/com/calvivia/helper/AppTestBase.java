package com.calvivia.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.calvivia.cpp.ShadowNativeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does and plays the C++ side; the C++ stand-in's calls are read back. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected ActivityController<CalviviaActivity> controller;
    protected CalviviaActivity activity;

    @SuppressWarnings("unchecked")
    protected CalviviaActivity start() throws Exception {
        controller = (ActivityController<CalviviaActivity>) StartExample.launch();
        return activity = controller.get();
    }

    @Before
    public void forgetCalls() throws Exception {
        ShadowNativeUtils.reset();
        // each test has data directories of its own, so FileProvider's static path cache starts empty
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    // the activity goes away after each test, which also empties the plugin listener set
    @After
    public void destroy() {
        if (controller != null && !activity.isDestroyed())
            controller.destroy();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // what reached the C++ side, as text: [name[arguments], ...]
    protected static String calls() {
        return ShadowNativeUtils.calls().toString();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static void back() {
        dialog().onBackPressed();
        idle();
    }

    // the user grants what the app asked for (in one batch, after 100 ms), as Android reports it
    protected void grant(String permission) {
        idleFor(100);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(permission, asked[0]);
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(235, asked, new int[asked.length]);
    }

    // calls a private static method of NativeUtils by name, as JNI does
    protected static Object jni(String name, Object... args) throws Exception {
        for (Method method : NativeUtils.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected static final int OK = DialogInterface.BUTTON_POSITIVE;
    protected static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
