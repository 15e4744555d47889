/*
 * Pans and zooms an image by editing one Matrix. Each gesture starts from a snapshot in
 * savedMatrix, and every move rebuilds matrix from that snapshot plus the total drag or pinch so
 * far. keepInFrame then pulls the result back inside the frame before it is set on the ImageView.
 * The mode field records whether the touch sequence is dragging or zooming and switches as fingers
 * go down and up.
 */
package quarirel.trucker.ui.custom;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Touch listener for a frame holding one image: one finger pans the image, two fingers pinch to
 * zoom around the point between them. The image is moved through its matrix, so the ImageView is
 * switched to ScaleType.MATRIX. The anchor says where an image smaller than the frame rests:
 * ANCHOR_CENTER in the middle, ANCHOR_TOPLEFT in the top-left corner. A larger image can be
 * panned until its edges meet the frame's edges, never further.
 */
public class PanAndZoomListener implements View.OnTouchListener {

    public static final int ANCHOR_CENTER = 0;
    public static final int ANCHOR_TOPLEFT = 1;

    private static final float MIN_SCALE = 0.25f;
    private static final float MAX_SCALE = 8f;
    // Fingers closer than this (in pixels) give too unstable a distance to zoom by.
    private static final float MIN_PINCH_DISTANCE = 10f;

    /**
     * A pinch whose fingers start within MIN_PINCH_DISTANCE leaves the gesture in DRAG, and NONE
     * follows once the last finger lifts.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final FrameLayout container;
    private final ImageView view;
    private final int anchor;

    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    private final PointF start = new PointF();
    private final PointF mid = new PointF();
    /**
     * This is used as a divisor only once mode is ZOOM, which requires it to be above
     * MIN_PINCH_DISTANCE, so the division never sees zero.
     */
    private float startDistance = 1f;
    private int mode = NONE;

    public PanAndZoomListener(FrameLayout container, ImageView view, int anchor) {
        this.container = container;
        this.view = view;
        this.anchor = anchor;

        view.setScaleType(ImageView.ScaleType.MATRIX);
        // Starts from whatever matrix the ImageView already had, so the first keepInFrame works on
        // the current placement.
        matrix.set(view.getImageMatrix());

        // The frame has no size until it is laid out, so the first placement waits for that.
        container.post(new Runnable() {
            @Override
            public void run() {
                keepInFrame();
                PanAndZoomListener.this.view.setImageMatrix(matrix);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The snapshot is taken at the first finger. Moves are measured from start, not
                // from the previous event, so small errors do not add up.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                // With a single pointer, distance gives 0; fingers this close stay in DRAG, so the
                // first finger keeps panning.
                if (startDistance > MIN_PINCH_DISTANCE) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down carries on panning from where it is, so the image
                // does not jump when a pinch ends.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                savedMatrix.set(matrix);
                start.set(event.getX(remaining), event.getY(remaining));
                mode = DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM && event.getPointerCount() >= 2) {
                    // Worked example of the clamp: with a saved scale of 2, fingers moving from
                    // 100 to 500 px apart give a factor of 5. 2 × 5 = 10 is capped at 8, so the
                    // applied factor becomes 4.
                    float factor = distance(event) / startDistance;
                    float savedScale = scaleOf(savedMatrix);
                    float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, savedScale * factor));
                    factor = target / savedScale;
                    matrix.set(savedMatrix);
                    // Scaling around the starting midpoint keeps the point that was between the
                    // fingers at the start fixed on screen.
                    matrix.postScale(factor, factor, mid.x, mid.y);
                }
                // Runs after every move, so the image is pulled back before it is ever drawn
                // outside the allowed range.
                keepInFrame();
                view.setImageMatrix(matrix);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }
        // Consuming ACTION_DOWN is what makes the view receive the moves and pointer events that
        // follow.
        return true;
    }

    /**
     * Moves the image back so it covers the frame as far as its size allows: along an axis where
     * it is smaller than the frame it rests at the anchor, along an axis where it is larger no gap
     * is left between its edge and the frame's.
     */
    private void keepInFrame() {
        Drawable drawable = view.getDrawable();
        if (drawable == null || container.getWidth() == 0 || container.getHeight() == 0) {
            return;
        }

        // The drawable's own size mapped through matrix gives its current on-screen rectangle, and
        // both axis corrections are taken from it.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);

        float dx = correction(bounds.left, bounds.right, container.getWidth());
        float dy = correction(bounds.top, bounds.bottom, container.getHeight());
        matrix.postTranslate(dx, dy);
    }

    /**
     * Returns the shift along one axis. With size 1000 and an image 400 long starting at 50,
     * ANCHOR_CENTER gives 300 - 50 = 250 and ANCHOR_TOPLEFT gives -50. An image 1500 long from
     * -800 to 700 gets 300, so its end meets the frame's end.
     */
    private float correction(float start, float end, float size) {
        float length = end - start;
        if (length <= size) {
            float rest = anchor == ANCHOR_CENTER ? (size - length) / 2 : 0;
            return rest - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private static float scaleOf(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        // The X scale serves as the zoom level for the MIN_SCALE and MAX_SCALE clamp; every
        // postScale here uses the same factor on both axes.
        return values[Matrix.MSCALE_X];
    }

    private static float distance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static void midPoint(PointF point, MotionEvent event) {
        // The middle of the first two pointers, in the coordinates of the touched view.
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }
}
