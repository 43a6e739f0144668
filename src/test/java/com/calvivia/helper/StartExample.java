/*
 * Runs without AppTestBase. launch builds the activity from the manifest's launch intent, then a
 * message box request is answered by clicking its positive button. Each step is printed rather
 * than asserted, and the native side's calls are read from ShadowNativeUtils at the end.
 */
package com.calvivia.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;


import com.calvivia.cpp.ShadowNativeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start example: Android starts the app from its manifest, then the C++ side asks for a message
 * box with OK and Cancel and the user presses OK. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void run() throws Exception {
        Activity activity = launch().get();
        System.out.println("started " + CalviviaApplication.getContext() + ", activity " + activity);
        // QtNative is expected to point at the activity that the manifest launch created.
        System.out.println("QtNative.activity() is the launched activity: " + (QtNative.activity() == activity));

        System.out.println("C++ side: displayMessageBox(42, \"Hello\", \"Continue?\", 2)");
        NativeUtils.displayMessageBox(42, "Hello", "Continue?", 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("shown: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + " / " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "; pressing OK");
        // Idling the main looper after the click runs any work the click posted there. That way a
        // callback sent through the looper is recorded before the calls are printed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("reached the C++ side: " + ShadowNativeUtils.calls());
    }

    // starts the launcher activity that the manifest names, as Android does
    static ActivityController<? extends Activity> launch() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // The class named in the launch intent's component is loaded by name. asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // normal launch does.
        return Robolectric.buildActivity(type, intent).setup();
    }
}
