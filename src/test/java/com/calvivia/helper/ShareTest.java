/*
 * Checks that the sharing and opening helpers in NativeUtils start the expected intents, read back
 * from Robolectric's record of started activities. It also checks that an activity result reaches
 * the native side only for the request code it was started with.
 */
package com.calvivia.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.calvivia.cpp.ShadowNativeUtils;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestBase
{
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareAndOpenStartTheirIntents() throws Exception {
        start();
        NativeUtils.share("Look", "https://example.org");
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The text and the link are joined with a single space into EXTRA_TEXT.
        assertEquals("Look https://example.org", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", intent.getType());

        File file = new File(activity.getFilesDir(), "report.pdf");
        // The file is not created here; its URI is built from the file provider path alone.
        // openFile then returns true and sends the same URI as VIEW data.
        NativeUtils.shareFile("", file.getPath(), "application/pdf");
        intent = started();
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://net.brineza.tima.fileprovider/files/report.pdf", stream.toString());
        assertEquals("application/pdf", intent.getType());

        assertTrue(NativeUtils.openFile(file.getPath()));
        intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(stream, intent.getData());
    }

    @Test
    public void openAppStartsTheLaunchIntentOrReportsNone() throws Exception {
        start();
        assertTrue(NativeUtils.openApp(activity.getPackageName()));
        // The app's own package gives a launch intent for CalviviaActivity, while a package that
        // is not installed gives false.
        assertEquals(CalviviaActivity.class.getName(), started().getComponent().getClassName());
        assertFalse(NativeUtils.openApp("org.example.absent"));
    }

    @Test
    public void onlyTheMatchingRequestCodeReachesTheCppSide() throws Exception {
        start();
        // 77 is the request code and 3 is the reference handed back to the native side.
        NativeUtils.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 77, 3);
        Intent data = new Intent();
        activity.onActivityResult(76, Activity.RESULT_OK, data);
        // A result with request code 76 is dropped without any call.
        assertEquals("[]", calls());
        activity.onActivityResult(77, Activity.RESULT_OK, data);
        List<Object> args = ShadowNativeUtils.calls().get(0).args;
        // The reference arrives as a long and the codes as ints, so the expected list must use 3L
        // and 77 with those types. The data intent is passed through as the same instance.
        assertEquals(Arrays.asList(3L, 77, Activity.RESULT_OK), args.subList(0, 3));
        assertSame(data, args.get(3));
    }
}
