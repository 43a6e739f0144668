/*
 * Writes a one-page PDF with a 612 by 792 MediaBox into the cache. It then checks how getPdfBitmap
 * sizes the page bitmap from the requested width and height, and when it returns null instead.
 */
package com.calvivia.helper;

import android.graphics.Bitmap;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PdfTest extends AppTestBase
{
    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void pageBitmapFollowsTheSizeRules() throws Exception {
        start();
        File pdf = new File(activity.getCacheDir(), "one.pdf");
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Pages /Count 1 /Kids [2 0 R] >> endobj\n"
                + "2 0 obj << /Type /Page /Parent 1 0 R /MediaBox [0 0 612 792] >> endobj\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        String path = pdf.getPath();
        assertEquals("100x50", size(NativeUtils.getPdfBitmap(path, 0, 100, 50)));
        // With only a width given, the height keeps the page's aspect ratio. 306 is half of 612,
        // so the height is half of 792, which is 396. The next line derives the width from the
        // height the same way.
        assertEquals("306x396", size(NativeUtils.getPdfBitmap(path, 0, 306, 0)));
        assertEquals("306x396", size(NativeUtils.getPdfBitmap(path, 0, 0, 396)));
        assertEquals("612x792", size(NativeUtils.getPdfBitmap(path, 0, 0, 0)));
        // A negative width falls back to the full page size even though a height is given. Page
        // index 1 is out of range for this one-page file, and it gives null, as does a missing
        // file.
        assertEquals("612x792", size(NativeUtils.getPdfBitmap(path, 0, -1, 50)));
        assertNull(NativeUtils.getPdfBitmap(path, 1, 0, 0));
        assertNull(NativeUtils.getPdfBitmap(new File(activity.getCacheDir(), "absent.pdf").getPath(), 0, 0, 0));
    }
}
