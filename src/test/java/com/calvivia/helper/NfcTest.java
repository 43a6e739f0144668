/*
 * Drives the NFC session calls through jni and checks two things against Robolectric's shadow
 * adapter: the reader-mode state and which callbacks reach the native side. The working path needs
 * the NFC feature flag and an enabled adapter, then start, one tag discovery and stop, in that
 * order. The error path first disables the adapter and then removes the hardware, and each case
 * reports its own message.
 */
package com.calvivia.helper;

import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NfcTest extends AppTestBase
{
    // the device has NFC hardware
    private ShadowNfcAdapter adapter() throws Exception {
        // The feature flag is set before getDefaultAdapter is asked, so an adapter exists for the
        // code under test to find.
        shadowOf(start().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    @Test
    public void sessionReportsActiveTheFirstRecordsPayloadAndInactive() throws Exception {
        ShadowNfcAdapter adapter = adapter();
        adapter.setEnabled(true);
        assertEquals(true, jni("isNfcAvailable"));
        jni("startNfcNdefSession", 1L, "");
        assertTrue(adapter.isInReaderMode());

        Bundle ndef = new Bundle();
        // Two records are sent, but the expected callbacks show that only the first payload,
        // "hello", is reported.
        ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createMime("text/plain", "hello".getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createMime("text/plain", "second".getBytes(StandardCharsets.UTF_8))));
        // The tag id bytes come back as the lowercase hex string "04a1" in the payload callback.
        adapter.dispatchTagDiscovered(Tag.createMockTag(new byte[] {0x04, (byte) 0xA1}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0));
        jni("stopNfcNdefSession", 1L);
        assertFalse(adapter.isInReaderMode());
        assertEquals("[nfcNdefActiveCallback[1, true], nfcNdefPayloadDetectedCallback[1, hello, 04a1], nfcNdefActiveCallback[1, false]]", calls());
    }

    @Test
    public void missingOrDisabledAdapterReportsAnError() throws Exception {
        adapter().setEnabled(false);
        assertEquals(false, jni("isNfcAvailable"));
        jni("startNfcNdefSession", 2L, "");
        // This applies from here on. So stop with reference 3 gets the not-supported message,
        // while start with reference 2 got the disabled one.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        jni("stopNfcNdefSession", 3L);
        assertEquals("[nfcNdefErrorCallback[2, NFC disabled on this device], nfcNdefErrorCallback[3, NFC not supported on this device]]", calls());
    }
}
