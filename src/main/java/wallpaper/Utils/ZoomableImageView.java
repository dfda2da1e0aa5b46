/*
 * Draws its image through its own matrix and keeps scale as the zoom relative to the fitted state;
 * fit resets scale to 1 and zoom multiplies it. Touch events go to a ScaleGestureDetector for
 * pinches and to a GestureDetector for taps, double taps and drags. Both change the same matrix
 * with post-operations, so each change applies on top of the current view. A new drawable or a
 * size change refits the image and drops any earlier zoom.
 */
package wallpaper.Utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its image fitted and centred; a pinch or a double tap zooms it (up to 4 times), a drag
 * moves a zoomed image, and a single tap is passed on as a click.
 */
public class ZoomableImageView extends ImageView {
    Matrix matrix = new Matrix();
    float scale = 1f;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes ImageView draw with the matrix given to setImageMatrix; without it, the
        // scaling below would have no effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles the zoom: when zoomed in it returns to the fit, and at the
                // fit it doubles the size around the tap point.
                if (scale > 1f) {
                    fit();
                } else {
                    zoom(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale > 1f) {
                    // The scroll distances are the last move's offsets, so negating them makes the
                    // image follow the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    void zoom(float factor, float focusX, float focusY) {
        // Clamps factor so scale stays within 1 to 4. At scale 3, a factor of 2 becomes 4/3 and
        // scale ends at 4. At scale 1, a factor of 0.5 becomes 1 and the image stays fitted.
        factor = Math.max(1f / scale, Math.min(factor, 4f / scale));
        scale *= factor;
        // Scaling about the focus point keeps the spot under the fingers, or under the tap, in
        // place.
        matrix.postScale(factor, factor, focusX, focusY);
        setImageMatrix(matrix);
    }

    // Fits the whole image in the view, centred, at scale 1
    void fit() {
        Drawable drawable = getDrawable();
        // With no image yet, the matrix and scale stay as they were.
        if (drawable == null) {
            return;
        }
        // Before layout, width and height are 0; onSizeChanged refits the image once the view has
        // its size.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoomed in, a drag moves the image instead of turning the page.
        getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true for every event makes this view receive the rest of each gesture it sees
        // begin.
        return true;
    }
}
