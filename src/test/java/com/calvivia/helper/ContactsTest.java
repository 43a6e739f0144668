/*
 * Tests the contacts calls against a FakeProvider registered under the contacts authority, whose
 * tables are named after the URIs the app queries. Without READ_CONTACTS, getContacts returns an
 * empty array, and the later grant is reported to C++ with the request id. With the permission it
 * returns every contact, and with details also phone types, e-mails, company and address.
 * storeContacts writes a vCard to the cache, opens a viewer on it and reports completion when the
 * activity result comes back.
 */
package com.calvivia.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestBase
{
    private void contactsProvider() {
        // Table names follow the URI paths joined by "_", e.g. a query on data/phones lands in
        // data_phones; data2 holds the phone or e-mail type, and data3 the label of a custom type.
        FakeProvider.register("com.android.contacts")
                .table("contacts", "_id", "display_name", "has_phone_number")
                .table("data_phones", "contact_id", "data1", "data2", "data3")
                .table("data_emails", "contact_id", "data1", "data2")
                .table("data", "contact_id", "mimetype", "data1", "data4", "data7", "data8", "data9", "data10")
                .row("contacts", "_id", 1, "display_name", "Bea", "has_phone_number", 0)
                .row("contacts", "_id", 2, "display_name", "Ann", "has_phone_number", 1)
                .row("data_phones", "contact_id", 2, "data1", "+1 555", "data2", 2)
                .row("data_phones", "contact_id", 2, "data1", "+1 666", "data2", 0, "data3", "Boat")
                .row("data_emails", "contact_id", 2, "data1", "ann@example.org", "data2", 1)
                .row("data", "contact_id", 2, "mimetype", Organization.CONTENT_ITEM_TYPE, "data1", "Acme")
                .row("data", "contact_id", 2, "mimetype", StructuredPostal.CONTENT_ITEM_TYPE, "data4", "Main St 1",
                        "data7", "Springfield", "data8", "IL", "data9", "62701", "data10", "US");
    }

    @Test
    public void contactsAreReadWithAndWithoutDetails() throws Exception {
        start();
        contactsProvider();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // The first argument is a request id; true asks for the detail lists and address.
        NativeUtils.Contact[] contacts = NativeUtils.getContacts(1, true);
        // Ann comes first although Bea's row was inserted first.
        assertEquals("Ann", contacts[0].name);
        assertEquals("[+1 555, +1 666]", Arrays.toString(contacts[0].phoneNumbers));
        assertEquals("[Mobile, Boat]", Arrays.toString(contacts[0].phoneNumberTypes));
        assertEquals("[ann@example.org]", Arrays.toString(contacts[0].emailAddresses));
        assertEquals("Acme", contacts[0].company);
        NativeUtils.Address address = contacts[0].addresses[0];
        assertEquals("Main St 1 Springfield IL 62701 US",
                String.join(" ", address.street, address.city, address.region, address.zip, address.country));
        assertEquals("Bea", contacts[1].name);
        // Bea has no phone rows and gets an empty array, not null.
        assertEquals(0, contacts[1].phoneNumbers.length);

        contacts = NativeUtils.getContacts(1, false);
        // Without details only the first number fills the single phoneNumber field, and both lists
        // stay empty.
        assertEquals("+1 555", contacts[0].phoneNumber);
        assertEquals(0, contacts[0].phoneNumbers.length + contacts[0].emailAddresses.length);
    }

    @Test
    public void contactsWaitForThePermission() throws Exception {
        start();
        contactsProvider();
        // No permission yet: an empty array, and the permission request that grant() answers.
        assertEquals(0, NativeUtils.getContacts(2, true).length);
        grant(Manifest.permission.READ_CONTACTS);
        // The grant is reported with the id of the call that asked, 2.
        assertEquals("[contactsPermissionGranted[2]]", calls());
        assertEquals(2, NativeUtils.getContacts(2, true).length);
    }

    @Test
    public void storeContactsWritesUtf8AndOpensTheViewer() throws Exception {
        start();
        String vcard = "BEGIN:VCARD\nFN:Zoë\nEND:VCARD\n";
        // Returns true once the file is written; the 4 comes back in the completion report.
        assertTrue(NativeUtils.storeContacts(4, vcard));
        File file = new File(activity.getCacheDir(), "contacts.vcf");
        // The non-ASCII name matches only if the file was written as UTF-8.
        assertEquals(vcard, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        // The cache/ segment is the FileProvider path for the cache directory, where the file was
        // written.
        assertEquals("content://net.brineza.tima.fileprovider/cache/contacts.vcf", started.intent.getData().toString());
        assertEquals("text/vcard", started.intent.getType());
        // Even a cancelled viewer counts as finished.
        activity.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("[storeContactsFinished[4]]", calls());
    }
}
