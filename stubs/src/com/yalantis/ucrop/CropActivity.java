/*
 * Stand-in for the uCrop library's crop screen, which no registry here serves: no UI. It decodes
 * the source image, centre-crops it to the aspect ratio Crop passed, writes it as JPEG to the
 * destination file and returns RESULT_OK with the destination under Crop.EXTRA_OUTPUT_URI, or
 * RESULT_CANCELED when any step fails.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(Crop.EXTRA_INPUT_URI);
        Uri destination = intent.getParcelableExtra(Crop.EXTRA_OUTPUT_URI);
        float ratioX = intent.getFloatExtra(Crop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = intent.getFloatExtra(Crop.EXTRA_ASPECT_RATIO_Y, 0);
        try {
            Bitmap bitmap;
            InputStream in = getContentResolver().openInputStream(source);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null)
                throw new IOException("Cannot decode " + source);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int cropWidth = width;
            int cropHeight = height;
            if (ratioX > 0 && ratioY > 0) {
                if (width * ratioY > height * ratioX)
                    cropWidth = Math.max(1, Math.round(height * ratioX / ratioY));
                else
                    cropHeight = Math.max(1, Math.round(width * ratioY / ratioX));
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2,
                    (height - cropHeight) / 2, cropWidth, cropHeight);

            OutputStream out = ContentResolver.SCHEME_FILE.equals(destination.getScheme())
                    ? new FileOutputStream(destination.getPath())
                    : getContentResolver().openOutputStream(destination);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().putExtra(Crop.EXTRA_OUTPUT_URI, destination));
        } catch (Exception e) {
            // uCrop reports a failure with its own error result code and an error extra, not
            // RESULT_CANCELED.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
