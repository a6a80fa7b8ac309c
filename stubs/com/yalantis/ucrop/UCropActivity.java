// Stand-in for the uCrop image cropping library's UCropActivity: no screen; crops the source image about
// its centre to the asked aspect ratio, scales it down to the max result size and writes it to the
// destination Uri, then finishes at once with RESULT_OK (output Uri) or UCrop.RESULT_ERROR (the error).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri output = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Bitmap bitmap = decode(in.getParcelableExtra(UCrop.EXTRA_INPUT_URI), in.getIntExtra(UCrop.EXTRA_MAX_BITMAP_SIZE, 0));

            // Centre crop to the aspect ratio (none asked, or 0:0: keep the whole image)
            float ratioX = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), ratioY = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            if (ratioX > 0 && ratioY > 0) {
                if (w * ratioY > h * ratioX) w = Math.round(h * ratioX / ratioY);
                else h = Math.round(w * ratioY / ratioX);
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
            }

            // Scale down (keeping the aspect) to fit the max result size
            int maxW = in.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), maxH = in.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
            float scale = 1f;
            if (maxW > 0) scale = Math.min(scale, (float) maxW / w);
            if (maxH > 0) scale = Math.min(scale, (float) maxH / h);
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true);
            }

            String format = in.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT);
            // file: directly (under Robolectric on Java 17, closing the resolver's stream of a file: Uri fails)
            try (OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
                if (out == null) throw new FileNotFoundException(String.valueOf(output));
                bitmap.compress(format != null ? Bitmap.CompressFormat.valueOf(format) : Bitmap.CompressFormat.JPEG,
                        in.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90), out);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    /** Decodes the source, sub-sampled so that neither side exceeds maxSize (0: no limit). */
    private Bitmap decode(Uri source, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream is = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(is, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Cannot decode the image: " + source);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream is = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        }
        if (bitmap == null) throw new IOException("Cannot decode the image: " + source);
        return bitmap;
    }
}
