/*
 * Checks the photo helpers in NativeUtils against a fake media content provider and Robolectric's
 * activity shadows. It covers the gallery listing behind the read permission, camera capture
 * through ACTION_IMAGE_CAPTURE and its result, and copying and naming content URIs. Native
 * callbacks are compared through calls() in the order they arrived.
 */
package com.calvivia.helper;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.qtproject.qt.android.QtNative;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotosTest extends AppTestBase
{
    private static final Uri MEDIA = Uri.parse("content://media/external/images/media");

    /**
     * Registers the fake provider under the media authority with an image table and a thumbnail
     * table. A thumbnail row's image_id links it to an image's _id.
     */
    private static FakeProvider media() {
        return FakeProvider.register("media")
                .table("external_images_media", "_id", "_data", "datetaken", "orientation", "_display_name")
                .table("external_images_thumbnails", "_data", "image_id");
    }

    @Test
    public void galleryPhotosRunOldestToNewestWithThumbnailsOnceReadIsGranted() throws Exception {
        start();
        media().row("external_images_media", "_id", 5, "_data", "/sd/b.jpg", "datetaken", 200)
                .row("external_images_media", "_id", 3, "_data", "/sd/a.jpg", "datetaken", 100)
                .row("external_images_thumbnails", "_data", "/sd/b_t.jpg", "image_id", 5);
        // Without READ_EXTERNAL_STORAGE the listing is empty rather than failing. Granting the
        // permission reports photosPermissionGranted with the same reference, 1.
        assertEquals(0, NativeUtils.fetchGalleryPhotos(1).length);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("[photosPermissionGranted[1]]", calls());

        NativeUtils.Photo[] photos = NativeUtils.fetchGalleryPhotos(1);
        // Rows were added newest first (datetaken 200, then 100), yet photo 3 comes first, so
        // results run oldest to newest. Photo 3 has no thumbnail row, so its thumbnail is null,
        // and its URI is the table URI plus "/3".
        assertEquals("3 /sd/a.jpg null " + MEDIA + "/3", String.join(" ", photos[0].id, photos[0].photo, photos[0].photoThumbnail, photos[0].photoUri));
        assertEquals("5 /sd/b_t.jpg", photos[1].id + " " + photos[1].photoThumbnail);
        // The photo URI string must also be a key in Qt's URI cache. The cache is read by
        // reflection because the field is not public.
        Field cache = QtNative.class.getDeclaredField("m_cachedUris");
        cache.setAccessible(true);
        assertEquals(Uri.parse(photos[1].photoUri), ((Map<?, ?>) cache.get(null)).get(photos[1].photoUri));
    }

    /**
     * Takes the next activity started for a result and requires it to be the image-capture intent.
     */
    private IntentForResult capture() {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        return started;
    }

    @Test
    public void cameraPictureReportsItsFileOrCancel() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NativeUtils.startCameraPicture(6);
        IntentForResult started = capture();
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's last segment names a file that must already exist in the files
        // directory before the camera returns.
        File file = new File(activity.getFilesDir(), output.getLastPathSegment());
        assertTrue(file.exists());
        assertEquals("content://net.brineza.tima.fileprovider/files/" + file.getName(), output.toString());
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        idle();
        NativeUtils.startCameraPicture(7);
        activity.onActivityResult(capture().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("[cameraImageCallback[6, true, " + Uri.fromFile(file) + "], cameraImageCallback[7, false, ]]", calls());
    }

    @Test
    public void cameraPictureStartsAgainOnceCameraIsGranted() throws Exception {
        start();
        NativeUtils.startCameraPicture(8);
        // Without the camera permission nothing is started. Granting it and running the main
        // looper starts the capture that was requested with reference 8.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        grant(Manifest.permission.CAMERA);
        idle();
        capture();
    }

    @Test
    public void contentUrisResolveToFilesAndNames() throws Exception {
        start();
        // Row 1 has orientation 0 and a display name with no extension but a PDF type. Row 2 has
        // orientation 90. URI 9 has only a type and no row.
        media().row("external_images_media", "_id", 1, "orientation", 0, "_display_name", "report")
                .row("external_images_media", "_id", 2, "orientation", 90, "_display_name", "photo.jpg")
                .type(Uri.parse(MEDIA + "/1"), "application/pdf").type(Uri.parse(MEDIA + "/9"), "image/png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int id = 1; id <= 2; id++)
            shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(MEDIA + "/" + id), new ByteArrayInputStream(png.toByteArray()));

        String copy = new File(activity.getCacheDir(), "copy").getPath();
        assertEquals(copy, NativeUtils.resolvePhotoUri(Uri.parse(MEDIA + "/1"), copy));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(copy).toPath()));
        assertEquals(copy, NativeUtils.resolvePhotoUri(Uri.parse(MEDIA + "/2"), copy));
        // Orientation 90 swaps the sides, so the 4 by 2 PNG is written back as 2 by 4. A URI with
        // no scheme gives an empty string instead of a path.
        Bitmap rotated = BitmapFactory.decodeFile(copy);
        assertEquals("2x4", rotated.getWidth() + "x" + rotated.getHeight());
        assertEquals("", NativeUtils.resolvePhotoUri(Uri.parse("photo.jpg"), copy));

        // A name without an extension gains one from the type, so "report" becomes "report.pdf".
        // URI 9 has no row to name it, so it falls back to temp_file with the png extension.
        assertEquals("report.pdf", NativeUtils.getFileNameForUri(MEDIA + "/1"));
        assertEquals("photo.jpg", NativeUtils.getFileNameForUri(MEDIA + "/2"));
        assertEquals("temp_file.png", NativeUtils.getFileNameForUri(MEDIA + "/9"));
    }
}
