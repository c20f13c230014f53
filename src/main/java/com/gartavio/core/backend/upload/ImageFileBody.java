/*
 * Upload body for an image file that sends either a re-encoded copy or the file as it is. The
 * first call to length() or mimeType() decodes the file, shrinks it so neither side exceeds 2048
 * pixels, rotates it by its Exif orientation and caches the result as JPEG bytes. writeTo and in()
 * then use that cache. If decoding or the Exif read fails, the original file and the MIME type
 * detected from its path are used instead.
 */
package com.gartavio.core.backend.upload;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import gartavio.library.utility.DisplayUtils;

import com.gartavio.core.helper.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class ImageFileBody implements TypedInput, TypedOutput {
    private String fileName;
    private String mimeType;
    private File file;
    private String filePath;
    private byte[] cachedBytes;
    /**
     * Set when decoding or the Exif read fails; once set, every accessor falls back to the raw
     * file.
     */
    boolean exifFailed = false;

    public ImageFileBody(String filePath) {
        this.filePath = filePath;
        file = new File(filePath);
        mimeType = DisplayUtils.getMimeType(filePath);
        if (StringUtils.IsNullOrWhiteSpace(mimeType))
            mimeType = "image/jpeg";
        fileName = file.getName();
    }

    public String fileName() {
        return fileName;
    }

    public String mimeType() {
        // Forces compression first, because the type returned depends on whether compression
        // succeeded.
        if (cachedBytes == null && !exifFailed) length();
        return exifFailed ? mimeType : "image/jpeg";
    }

    public long length() {
        if (cachedBytes == null)
            cachedBytes = compressImage();

        long size;
        if (exifFailed) {
            // An Exif failure still produces bytes in compressImage; they are discarded here so
            // the file is sent unmodified.
            cachedBytes = null;
            size = file.length();
        } else {
            size = cachedBytes.length;
        }
        return size;
    }

    @Override
    @TargetApi(19)
    public void writeTo(OutputStream out) throws IOException {
        // Writes the cache only if length() or mimeType() ran first; otherwise the raw file is
        // streamed in 4 KB chunks.
        if (cachedBytes != null) {
            out.write(cachedBytes);
        } else {
            byte[] buffer = new byte[4096];
            try (FileInputStream in = new FileInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    @Override
    public InputStream in() throws IOException {
        return cachedBytes != null ? new ByteArrayInputStream(cachedBytes) : new FileInputStream(file);
    }

    /* High level resize and rotate images*/
    private synchronized byte[] compressImage() {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            exifFailed = true;
            return null;
        }
        // Each oversized side is scaled to 2048 with the aspect ratio kept by integer division.
        // For example, 3000x4000 becomes 1536x2048 and 4096x1000 becomes 2048x500. A side of
        // exactly 2048 also goes through the resize.
        int maxScale = 2048;
        if (bitmap.getWidth() >= maxScale || bitmap.getHeight() >= maxScale) {
            if (bitmap.getHeight() >= maxScale) {
                bitmap = DisplayUtils.setResizeBitmap(bitmap, (bitmap.getWidth() * maxScale / bitmap.getHeight()), maxScale);
            }
            if (bitmap.getWidth() >= maxScale) {
                bitmap = DisplayUtils.setResizeBitmap(bitmap, maxScale, (bitmap.getHeight() * maxScale / bitmap.getWidth()));
            }
        }
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationInDegrees = DisplayUtils.exifOrientationToDegrees(rotation);
            // Only 90 and 270 degrees rotate the bitmap; the unrotated bitmap is recycled once the
            // rotated copy exists.
            if (rotationInDegrees == 90 || rotationInDegrees == 270) {
                Bitmap bmp = DisplayUtils.setBitmapToRotate(bitmap, rotationInDegrees);
                bitmap.recycle();
                bitmap = bmp;
            }
        } catch (Exception e) {
            exifFailed = true;
        }
        ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
        // Always encodes as quality-100 JPEG, whatever the source format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos1);
        return bos1.toByteArray();
    }
}
