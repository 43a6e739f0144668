// Stand-in for the app's C++ side, the host program that implements NativeUtils' native
// callbacks over JNI: a Robolectric shadow (named in robolectric.properties) that keeps each call,
// name and arguments in order, for the start example and the tests to read, and logs it.
package com.calvivia.cpp;

import android.content.Intent;
import android.util.Log;

import com.calvivia.helper.NativeUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(NativeUtils.class)
public class ShadowNativeUtils
{
    /** One callback that reached the C++ side. */
    public static final class Call
    {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    // the callbacks received so far, oldest first
    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    // forgets the calls kept so far
    public static synchronized void reset() {
        calls.clear();
    }

    private static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        Log.i("NativeSide", call.toString());
    }

    @Implementation
    protected static void messageBoxCallback(long reference, boolean okButtonClicked) {
        record("messageBoxCallback", reference, okButtonClicked);
    }

    @Implementation
    protected static void alertDialogCallback(long reference, boolean okButtonClicked) {
        record("alertDialogCallback", reference, okButtonClicked);
    }

    @Implementation
    protected static void alertSheetCallback(long reference, int index) {
        record("alertSheetCallback", reference, index);
    }

    @Implementation
    protected static void edgeInsetsChanged(long reference) {
        record("edgeInsetsChanged", reference);
    }

    @Implementation
    protected static void cameraImageCallback(long reference, boolean accepted, String path) {
        record("cameraImageCallback", reference, accepted, path);
    }

    @Implementation
    protected static void photosPermissionGranted(long reference) {
        record("photosPermissionGranted", reference);
    }

    @Implementation
    protected static void storeContactsFinished(long reference) {
        record("storeContactsFinished", reference);
    }

    @Implementation
    protected static void contactsPermissionGranted(long reference) {
        record("contactsPermissionGranted", reference);
    }

    @Implementation
    protected static void phoneNumberPermissionGranted(long reference) {
        record("phoneNumberPermissionGranted", reference);
    }

    @Implementation
    protected static void activityResultReceived(long reference, int requestCode, int resultCode, Intent data) {
        record("activityResultReceived", reference, requestCode, resultCode, data);
    }

    @Implementation
    protected static void nfcNdefPayloadDetectedCallback(long reference, String payload, String deviceSerialNumber) {
        record("nfcNdefPayloadDetectedCallback", reference, payload, deviceSerialNumber);
    }

    @Implementation
    protected static void nfcNdefActiveCallback(long reference, boolean active) {
        record("nfcNdefActiveCallback", reference, active);
    }

    @Implementation
    protected static void nfcNdefErrorCallback(long reference, String errorMessage) {
        record("nfcNdefErrorCallback", reference, errorMessage);
    }

    @Implementation
    protected static void networkServiceDiscovered(long reference, Object discovered) {
        record("networkServiceDiscovered", reference, discovered);
    }

    @Implementation
    protected static void networkServiceRemoved(long reference, Object discovered) {
        record("networkServiceRemoved", reference, discovered);
    }

    @Implementation
    protected static void networkServiceDiscoveryFailed(long reference, Object error) {
        record("networkServiceDiscoveryFailed", reference, error);
    }

    @Implementation
    protected static void networkServiceDiscoveryActiveChanged(long reference, boolean active) {
        record("networkServiceDiscoveryActiveChanged", reference, active);
    }

    @Implementation
    protected static void textInputCallback(long reference, boolean accepted, String text) {
        record("textInputCallback", reference, accepted, text);
    }

    @Implementation
    protected static void datePickerCallback(long reference, boolean accept, int year, int month, int dayOfMonth) {
        record("datePickerCallback", reference, accept, year, month, dayOfMonth);
    }

    @Implementation
    protected static void connectionTypeChanged(long reference, String newType) {
        record("connectionTypeChanged", reference, newType);
    }
}
