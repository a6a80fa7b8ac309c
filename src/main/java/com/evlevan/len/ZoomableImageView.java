/*
 * An image view that pinch-zooms, pans and double-tap-zooms by editing one Matrix under MATRIX
 * scale type. fitCenter defines the baseline, with the whole image fitted and centered; it is
 * rerun when the view size or image changes. saveScale tracks zoom relative to that baseline and
 * is clamped to 1..5. Each touch goes to the scale and gesture detectors first, then pans on move
 * only while zoomed. Every change passes through fixTranslation, which clamps the offset before
 * the matrix is applied to the view.
 */
package com.evlevan.len;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView {
    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitCenter baseline, not the matrix's absolute scale; 1 means fitted.
     */
    private float saveScale = 1f;
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private int viewWidth, viewHeight;
    /**
     * Previous pointer position; each pan moves the image by the difference between the current
     * point and this one.
     */
    private final PointF last = new PointF();
    private final PointF start = new PointF();

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());

        setOnTouchListener((v, event) -> {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            PointF curr = new PointF(event.getX(), event.getY());

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    last.set(curr);
                    start.set(last);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The finger that stays becomes the one followed, from where it is now.
                    int stays = event.getActionIndex() == 0 ? 1 : 0;
                    last.set(event.getX(stays), event.getY(stays));
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Sadece yakınlaştırılmışken kaydırmaya izin ver; a pinch only scales
                    if (saveScale > MIN_SCALE && !scaleDetector.isInProgress()) {
                        float deltaX = curr.x - last.x;
                        float deltaY = curr.y - last.y;
                        matrix.postTranslate(deltaX, deltaY);
                        fixTranslation();
                    }
                    // last follows every move, so a pan measures from the previous move or from
                    // ACTION_DOWN.
                    last.set(curr.x, curr.y);
                    break;
            }
            setImageMatrix(matrix);
            return true;
        });
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // Posting defers fitCenter to a later UI-thread pass; if the view has no size yet, it
        // returns early and onSizeChanged refits.
        post(this::fitCenter);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        post(this::fitCenter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitCenter();
    }

    private void fitCenter() {
        if (getDrawable() == null || viewWidth == 0 || viewHeight == 0) return;

        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();

        if (drawableWidth == 0 || drawableHeight == 0) return;

        // Takes the smaller ratio so the whole image fits: a 540x540 image in a 1080x1920 view
        // gets min(2, 3.56) = 2, giving 1080x1080 with dx 0 and dy (1920 - 1080) / 2 = 420.
        float scale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        matrix.setScale(scale, scale);

        // Merkeze hizala
        float dx = (viewWidth - drawableWidth * scale) / 2;
        float dy = (viewHeight - drawableHeight * scale) / 2;
        matrix.postTranslate(dx, dy);

        // The fitted state is defined as scale 1, so any earlier zoom is discarded.
        saveScale = 1f;
        setImageMatrix(matrix);
    }

    private void fixTranslation() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, viewWidth, getImageWidth());
        float fixTransY = getFixTrans(transY, viewHeight, getImageHeight());

        matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Returns the shift needed to bring trans into the allowed range. A smaller image must stay
     * inside the view; a larger one must cover it. For example, with view 1080 and content 2700,
     * trans must lie in -1620..0, so trans 100 yields -100.
     */
    private float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans) return -trans + minTrans;
        if (trans > maxTrans) return -trans + maxTrans;
        return 0;
    }

    private float getImageWidth() {
        matrix.getValues(matrixValues);
        // Displayed size is intrinsic size times the matrix scale, which holds because this matrix
        // is only ever scaled and translated.
        return getDrawable() != null ? getDrawable().getIntrinsicWidth() * matrixValues[Matrix.MSCALE_X] : 0;
    }

    private float getImageHeight() {
        matrix.getValues(matrixValues);
        return getDrawable() != null ? getDrawable().getIntrinsicHeight() * matrixValues[Matrix.MSCALE_Y] : 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= factor;

            // The factor is recomputed so the matrix reaches exactly the limit: with saveScale 4
            // and factor 1.5, the product 6 is capped to 5 and the factor becomes 5 / 4 = 1.25.
            if (saveScale > MAX_SCALE) {
                saveScale = MAX_SCALE;
                factor = MAX_SCALE / origScale;
            } else if (saveScale < MIN_SCALE) {
                saveScale = MIN_SCALE;
                factor = MIN_SCALE / origScale;
            }

            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap toggles: any zoom returns to the fitted view, while at baseline it zooms
            // to 2.5.
            if (saveScale > MIN_SCALE) {
                // Tekrar merkeze döndür
                fitCenter();
            } else {
                // Yakınlaştır
                float targetScale = 2.5f;
                // Scaling about the tap point keeps that point under the finger; fixTranslation
                // then removes any gap at the edges.
                matrix.postScale(targetScale, targetScale, e.getX(), e.getY());
                saveScale = targetScale;
                fixTranslation();
                setImageMatrix(matrix);
            }
            return true;
        }
    }
}
