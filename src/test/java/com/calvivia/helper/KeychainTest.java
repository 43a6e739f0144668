/*
 * Tests the keychain entry points: a set value reads back decrypted, the default preferences file
 * holds something other than the plain text, and a cleared value reads as an empty string.
 */
package com.calvivia.helper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class KeychainTest extends AppTestBase
{
    @Test
    public void valuesAreStoredEncryptedReadBackAndCleared() throws Exception {
        start();
        jni("setKeychainValue", "token", "s3cret");
        assertEquals("s3cret", jni("getKeychainValue", "token"));
        String stored = activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).getString("token", "");
        // Non-empty and free of the plain text, so the entry was stored, and stored encrypted.
        assertFalse(stored.isEmpty() || stored.contains("s3cret"));
        jni("clearKeychainValue", "token");
        assertEquals("", jni("getKeychainValue", "token"));
    }
}
