/*
 * Tests device facts and phone-number access through Robolectric's telephony, vibrator and package
 * manager shadows. getPhoneNumber returns an empty string until READ_PHONE_STATE is granted, then
 * reports the grant with the request id. It also returns an empty string when the permission is
 * granted but not listed in the manifest.
 */
package com.calvivia.helper;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends AppTestBase
{
    private TelephonyManager telephony() {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void deviceFactsAndVibration() throws Exception {
        start();
        shadowOf(telephony()).setSimCountryIso("de");
        assertEquals(Build.MODEL, NativeUtils.deviceModel());
        assertEquals(Build.MANUFACTURER, NativeUtils.deviceManufacturer());
        assertEquals("de", NativeUtils.getPhoneCountryIso());
        NativeUtils.vibrate();
        // One vibrate call lasts 300 ms.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void phoneNumberWaitsForThePermissionAndIsReportedOnceGranted() throws Exception {
        start();
        shadowOf(telephony()).setLine1Number("+4912345");
        // First call without the permission: empty, plus the permission request that grant()
        // answers.
        assertEquals("", NativeUtils.getPhoneNumber(9));
        grant(Manifest.permission.READ_PHONE_STATE);
        assertEquals("[phoneNumberPermissionGranted[9]]", calls());
        assertEquals("+4912345", NativeUtils.getPhoneNumber(9));
    }

    @Test
    public void phoneNumberIsEmptyWithoutThePermissionInTheManifest() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony()).setLine1Number("+4912345");
        // Empties the package's requested permissions, so the manifest check fails although the
        // permission itself is granted.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        assertEquals("", NativeUtils.getPhoneNumber(9));
    }
}
