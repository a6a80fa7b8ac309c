/*
 * Lets the user position a picture inside a fixed frame and returns what the frame shows as JPEG
 * bytes. onCreate reads a URI string from EXTRA_URI, decodes it into originalBitmap and shows it
 * through a single Matrix. The first-layout fit, the rotate button and the touch listener all
 * change that Matrix in place. Done renders the ImageView itself into a bitmap of the view's size,
 * compresses it and returns it under RESULT_BYTES with RESULT_OK, while cancel returns
 * RESULT_CANCELED. A missing extra or a failed load finishes the activity without setting a
 * result.
 */
package com.evlevan.len;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CropActivity extends AppCompatActivity {

    /**
     * EXTRA_URI is the intent key the caller must fill with the image URI as a string, and
     * RESULT_BYTES is the key under which the JPEG byte array comes back.
     */
    public static final String EXTRA_URI  = "image_uri";
    public static final String RESULT_BYTES = "image_bytes";

    private ImageView imgCrop;
    private Bitmap originalBitmap;
    /**
     * One transform holds fit, rotation, pan and zoom together, and every change uses post* calls,
     * so each new step is applied in screen coordinates on top of everything done before.
     */
    private Matrix matrix = new Matrix();

    // Dokunma takibi için
    private float lastX, lastY, lastDist;
    /**
     * isScaling is true from a second finger going down until a finger lifts, and it decides
     * whether ACTION_MOVE pinches or drags.
     */
    private boolean isScaling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);
        setContentView(R.layout.activity_crop);
        FontHelper.applyFont(findViewById(android.R.id.content));
        // Fonts are applied once more after 200 ms on the main looper, so text views that exist by
        // then also get the selected typeface.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> FontHelper.applyFont(findViewById(android.R.id.content)), 200);

        imgCrop         = findViewById(R.id.imgCrop);
        Button btnDone  = findViewById(R.id.btnCropDone);
        Button btnRotate= findViewById(R.id.btnRotate);
        Button btnCancel= findViewById(R.id.btnCropCancel);

        String uriStr = getIntent().getStringExtra(EXTRA_URI);
        // Without a URI there is nothing to show; finishing before any setResult leaves the caller
        // with the default RESULT_CANCELED.
        if (uriStr == null) { finish(); return; }

        try {
            Uri uri = Uri.parse(uriStr);
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                // decodeStream can return null for data it cannot decode, which the fit step below
                // checks for.
                originalBitmap = BitmapFactory.decodeStream(is);
            }
            imgCrop.setImageBitmap(originalBitmap);
            imgCrop.setScaleType(ImageView.ScaleType.MATRIX);

            // İlk açılışta resmi görünümü dolduracak şekilde ölçekle
            imgCrop.post(new Runnable() {
                @Override
                public void run() {
                    // Posting to the view runs this after layout, when getWidth and getHeight are
                    // no longer zero; with no decoded bitmap there is nothing to fit.
                    if (originalBitmap == null) return;
                    // Ortala ve görünümü doldur
                    float viewWidth = imgCrop.getWidth();
                    float viewHeight = imgCrop.getHeight();
                    float imgWidth = originalBitmap.getWidth();
                    float imgHeight = originalBitmap.getHeight();

                    // The larger of the two ratios makes the image cover the whole view, and the
                    // offsets center the overflow; e.g. a 1080x1080 view and a 2000x1000 image
                    // give scale = max(0.54, 1.08) = 1.08, scaled size 2160x1080, dx = -540, dy =
                    // 0.
                    float scale = Math.max(viewWidth / imgWidth, viewHeight / imgHeight);
                    matrix.setScale(scale, scale);
                    float dx = (viewWidth - imgWidth * scale) / 2f;
                    float dy = (viewHeight - imgHeight * scale) / 2f;
                    matrix.postTranslate(dx, dy);
                    imgCrop.setImageMatrix(matrix);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or decoding ends the activity the same way as a missing
            // URI.
            finish();
        }

        // Döndürme
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns a quarter turn about the view's center on top of the current pan and zoom;
                // four presses return to the starting orientation.
                matrix.postRotate(90, imgCrop.getWidth()/2f, imgCrop.getHeight()/2f);
                imgCrop.setImageMatrix(matrix);
            }
        });

        // Sürükleme ve Yaklaşma
        imgCrop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The first finger's position is the baseline for drag deltas.
                        lastX = event.getX();
                        lastY = event.getY();
                        isScaling = false;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // The finger distance at the moment the second finger lands is the
                        // baseline for the pinch ratio.
                        lastDist = getDistance(event);
                        isScaling = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Pinching needs exactly two pointers; with three fingers down while
                        // scaling, moves are ignored.
                        if (isScaling && event.getPointerCount() == 2) {
                            float newDist = getDistance(event);
                            // Two pointers at the same spot give a distance of 0, so scaling is
                            // skipped and the next move measures from the new distance.
                            if (lastDist > 0) {
                                // The ratio is taken against the previous move and compounds frame
                                // by frame, about the fingers' midpoint; e.g. fingers going from
                                // 200 px to 220 px apart scale by 1.1.
                                float scale = newDist / lastDist;
                                float focusX = (event.getX(0) + event.getX(1)) / 2;
                                float focusY = (event.getY(0) + event.getY(1)) / 2;
                                matrix.postScale(scale, scale, focusX, focusY);
                                imgCrop.setImageMatrix(matrix);
                            }
                            lastDist = newDist;
                        } else if (!isScaling) {
                            // Drags shift the image by the movement since the last event, then the
                            // baseline moves to the current point.
                            float dx = event.getX() - lastX;
                            float dy = event.getY() - lastY;
                            matrix.postTranslate(dx, dy);
                            imgCrop.setImageMatrix(matrix);
                            lastX = event.getX();
                            lastY = event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Once a finger lifts, later moves are handled as drags, measured from
                        // where the finger that stays is now.
                        isScaling = false;
                        // Picks the other of the first two pointers: if pointer 0 is lifting,
                        // pointer 1 stays, otherwise pointer 0 does.
                        int stays = event.getActionIndex() == 0 ? 1 : 0;
                        lastX = event.getX(stays);
                        lastY = event.getY(stays);
                        break;
                }
                // Consuming every event keeps the rest of each gesture coming to this listener.
                return true;
            }
        });

        // Tamam denilince sonucu gönder
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Ekranda ne görünüyorsa o bitmap'ı oluştur
                    Bitmap result = Bitmap.createBitmap(imgCrop.getWidth(), imgCrop.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    imgCrop.draw(canvas);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 90 carries no alpha channel.
                    result.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] bytes = baos.toByteArray();

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(RESULT_BYTES, bytes);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Gives the straight-line distance between pointers 0 and 1, so the event must hold at least
     * two pointers.
     */
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
