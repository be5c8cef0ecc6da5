/*
 * Draws a dimmed overlay over the camera preview with a four-point outline taken from an OCRCut
 * result, and clears the area inside the outline. refresh stores the result image size and preview
 * width, then animates the corners over 500 ms from the shape now shown (or the full image
 * rectangle) to the new corners using PointEvaluator. lockState sets the outline colour, and
 * markAsUnLock and reset change it from outside. onDraw rotates and scales each corner from
 * result-image coordinates into screen coordinates before drawing. reset posts work to the UI
 * thread that animates the outline back to the full image rectangle.
 */
package com.jalridex.camera;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jalridex.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class OCRCutPositionView extends View {

    /**
     * Stroke paints for the outline, chosen in onDraw by lockState: red when unlocked, green for
     * any positive state, blue otherwise.
     */
    Paint paintGreen;
    Paint paintBlue;
    Paint paintRed;
    Paint paintMask;
    private Paint eraser;
    private Path path;

    private static final int LOCK_STATE_UNLOCK = -1;
    private static final int LOCK_STATE_LOCKING = 0;
    private static final int LOCK_STATE_LOCKED = 1;
    int lockState;

    /**
     * Read once in init; only index 0, the screen width, is used when mapping corners.
     */
    int[] phoneScreenWH;
    ValueAnimator animator;
    /**
     * Corners currently drawn, in result-image coordinates; each animation frame replaces this
     * reference with a freshly built list.
     */
    List<Point> corners;
    /**
     * Size of the result image the corners refer to, set by refresh; reset changes no corners
     * while either is zero.
     */
    float height;
    float width;
    /**
     * Preview width passed to refresh; onDraw draws nothing while it is zero or negative.
     */
    float rWidth;
    float rHeight;

    public OCRCutPositionView(Context context) {
        this(context, null);
    }

    public OCRCutPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        corners = new ArrayList<>();
        paintGreen = new Paint();
        paintGreen.setStrokeWidth(20f);
        paintGreen.setColor(Color.GREEN);
        paintGreen.setStyle(Paint.Style.STROKE);

        paintBlue = new Paint();
        paintBlue.setStrokeWidth(20f);
        paintBlue.setColor(Color.parseColor("#097bd9"));
        paintBlue.setStyle(Paint.Style.STROKE);

        paintRed = new Paint();
        paintRed.setStrokeWidth(20f);
        paintRed.setColor(Color.RED);
        paintRed.setStyle(Paint.Style.STROKE);

        phoneScreenWH = SystemUtil.getPhoneScreenWH(getContext());

        paintMask = new Paint();
        paintMask.setARGB(122, 0, 0, 0);
        eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR mode makes drawPath erase pixels instead of painting them, which onDraw uses to
        // cut the outline's interior out of the dim fill.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        path = new Path();

        Log.d("OCRCutPositionView", "init: " + phoneScreenWH[0] + ", " + phoneScreenWH[1]);
    }

    public void refresh(OCRCut.OCRCutResult result, int rWidth, int rHeight) {
        List<Point> toCorners = result.corners;
        // Cancelling first keeps the old animator's update listener from overwriting corners after
        // this call sets them.
        if (animator != null) {
            animator.cancel();
        }
        // An iterator of 1 or more draws the outline green (locked), otherwise blue (locking).
        lockState = result.iterator >= 1 ? LOCK_STATE_LOCKED : LOCK_STATE_LOCKING;
        List<Point> fromCorners = new ArrayList<>();
        width = result.width;

        height = result.height;
        this.rWidth = rWidth;
        this.rHeight = rHeight;

        // With nothing drawn yet, the animation starts from the full image rectangle in the same
        // order reset builds: bottom-left, top-left, top-right, bottom-right.
        if (corners.isEmpty()) {
            fromCorners.add(new Point(0, height));
            fromCorners.add(new Point(0, 0));
            fromCorners.add(new Point(width, 0));
            fromCorners.add(new Point(width, height));
        } else {
            fromCorners.addAll(corners);
        }

        // fromCorners always has four or more entries here, so this branch never runs.
        if (fromCorners.isEmpty()) {
            corners.clear();
            corners.addAll(toCorners);
            lockState = LOCK_STATE_LOCKING;
            invalidate();
        } else if (fromCorners.size() == toCorners.size()) {
            animator = ValueAnimator.ofObject(new PointEvaluator(), fromCorners, toCorners);
            animator.setDuration(500);
            animator.addUpdateListener(animation -> {
                corners = (List<Point>) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            corners.clear();
            corners.addAll(toCorners);
            lockState = LOCK_STATE_UNLOCK;
            invalidate();
        }
    }

    public void markAsUnLock() {
        lockState = LOCK_STATE_UNLOCK;
        postInvalidate();
    }

    public void reset() {
        // Posted so the corner changes run on the UI thread, where the animator's listener also
        // runs.
        post(new Runnable() {
            @Override
            public void run() {
                lockState = LOCK_STATE_LOCKING;
                if (width == 0 || height == 0) {
                    postInvalidate();
                    return;
                }
                // Copied before corners is rewritten, so the old shape can serve as the animation
                // start.
                ArrayList<Point> prevCorners = new ArrayList<>(corners);
                corners.clear();
                corners.add(new Point(0f, height));
                corners.add(new Point(0f, 0f));
                corners.add(new Point(width, 0f));
                corners.add(new Point(width, height));
                // Only a four-point outline is animated back to the rectangle; otherwise the
                // rectangle appears at once.
                if (prevCorners.size() == 4) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    animator = ValueAnimator.ofObject(new PointEvaluator(),
                            prevCorners, corners);
                    animator.setDuration(500);
                    animator.addUpdateListener(animation -> {
                        corners = (List) animation.getAnimatedValue();
                        postInvalidate();
                    });
                    animator.start();
                } else {
                    postInvalidate();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // Nothing is drawn before the first refresh sets a positive rWidth, or while the outline
        // is not a quadrilateral.
        if (phoneScreenWH == null || (rWidth <= 0)) {
            return;
        }
        if (corners.size() != 4) {
            return;
        }
        if (!corners.isEmpty()) {
            // Dims the whole view; the eraser path drawn last clears the area inside the outline.
            canvas.drawColor(Color.argb(122, 0, 0, 0));
        }
        Paint painter;
        if (lockState == LOCK_STATE_UNLOCK) {
            painter = paintRed;
        } else if (lockState > 0) {
            painter = paintGreen;
        } else {
            painter = paintBlue;
        }
        Float preX = null;
        Float preY = null;
        Float x = null;
        Float y = null;
        for (Point corner : corners) {
            float cornerX;
            float cornerY;
            // Corners are rotated into portrait: the image's y becomes a mirrored screen x and its
            // x becomes screen y. When the preview is relatively wider than the image, the scale
            // is rWidth/width with a horizontal centring offset. Otherwise the scale is screen
            // width/height, shifted by half the overflow. Example: screen width 1080, rWidth 1440,
            // image 1920x1080 gives 1.33 < 1.78, so the else branch maps (x, y) to (1080 - y, x -
            // 240).
            if (rWidth / phoneScreenWH[0] > width / height) {
                cornerX = (float) (phoneScreenWH[0]
                        - corner.y / width * rWidth
                        + (height / width * rWidth - phoneScreenWH[0]) / 2);
                cornerY = (float) (corner.x / width * rWidth);
            } else {
                cornerX = (float) (phoneScreenWH[0] * (1 - corner.y / height));
                cornerY = (float) (corner.x / height * phoneScreenWH[0]
                        - (phoneScreenWH[0] / height * width - rWidth) / 2);
            }
            canvas.drawPoint(cornerX, cornerY, painter);
            // The first corner starts the path and is the end point of the closing line drawn
            // after the loop.
            if (x == null) {
                x = cornerX;
                y = cornerY;
                path.moveTo(x, y);
            }
            if (preX != null) {
                canvas.drawLine(preX, preY, cornerX, cornerY, painter);
                path.lineTo(cornerX, cornerY);
            }
            preX = cornerX;
            preY = cornerY;
        }
        // Joins the last corner back to the first so the outline is closed.
        if (preX != null) {
            canvas.drawLine(preX, preY, x, y, painter);
        }

        if (path.isEmpty()) {
            path.moveTo(0, 0);
        } else {
            path.close();
        }

        // Filling the closed path with the CLEAR paint removes the dim fill inside the
        // quadrilateral, including the inner half of the stroked edges.
        canvas.drawPath(path, eraser);

    }

    /**
     * Interpolates each point linearly, pairing points by index, so endValue needs at least as
     * many points as startValue. At fraction 0.5, (0, 1080) to (100, 900) gives (50, 990).
     */
    private static class PointEvaluator implements TypeEvaluator<List<Point>> {
        @Override
        public List<Point> evaluate(float fraction, List<Point> startValue, List<Point> endValue) {
            ArrayList<Point> list = new ArrayList<>();
            int i = 0;
            for (Point pointA : startValue) {
                double x = pointA.x + (endValue.get(i).x - pointA.x) * fraction;
                float y = (float) (pointA.y + (endValue.get(i).y - pointA.y) * fraction);
                list.add(new Point((float) x, y));
                i++;
            }
            return list;
        }
    }
}
