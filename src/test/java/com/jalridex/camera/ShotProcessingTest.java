/*
 * Tests card detection and shot processing on a synthetic noisy frame. OCRCut.findContoursFitting
 * locates the card's four corners and a golden-ratio cut, and OCRCutContext settles on a winner
 * over repeated results or gives up after failures. CameraUtil.cutAndSaveFile turns a shot upright
 * from its EXIF tag, crops it to screen proportions, and refuses a file it cannot decode. OpenCV
 * is loaded with initDebug before any Mat is made.
 */
package com.jalridex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;

import com.jalridex.TestHost;
import com.jalridex.util.CameraUtil;
import com.jalridex.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShotProcessingTest {

    /** A 1024x768 frame: a light 800x450 card with dark lines of text on a dark table, with sensor noise. */
    private static Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 30, 35));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 235));
        // The card spans x 112 to 912 and y 159 to 609, which is 800 by 450, a ratio of about
        // 1.78.
        canvas.drawRect(112, 159, 912, 609, paint);
        paint.setColor(Color.rgb(40, 40, 40));
        for (int i = 0; i < 4; i++) {
            // Four dark bars, each 30 px tall and 80 px below the last, each 60 px shorter: the
            // first runs from x 180 to 700, the last from 180 to 520.
            canvas.drawRect(180, 220 + i * 80, 700 - i * 60, 250 + i * 80, paint);
        }
        int[] pixels = new int[1024 * 768];
        bitmap.getPixels(pixels, 0, 1024, 0, 0, 1024, 768);
        // The fixed seed 7 makes the noise the same on every run; n falls in -20 to 20 and is
        // added equally to all three channels, then clamped to 0 to 255.
        java.util.Random noise = new java.util.Random(7);
        for (int i = 0; i < pixels.length; i++) {
            int n = noise.nextInt(41) - 20;
            pixels[i] = Color.rgb(clamp(Color.red(pixels[i]) + n), clamp(Color.green(pixels[i]) + n), clamp(Color.blue(pixels[i]) + n));
        }
        bitmap.setPixels(pixels, 0, 1024, 0, 0, 1024, 768);
        return bitmap;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static OCRCut.OCRCutResult cut(OCRCut.OCRCutContext context) {
        Bitmap bitmap = frame();
        Mat roi = new Mat();
        Mat memo = new Mat();
        // The same frame is converted into two separate Mats, one to search and one passed
        // alongside it as memo.
        Utils.bitmapToMat(bitmap, roi);
        Utils.bitmapToMat(bitmap, memo);
        return OCRCut.findContoursFitting(context, roi, memo);
    }

    @Test
    public void findsTheCardsFourCornersAndCutsItOut() {
        assertTrue(OpenCVLoader.initDebug());
        OCRCut.OCRCutResult result = cut(new OCRCut.OCRCutContext());
        assertNotNull(result);
        assertEquals(4, result.corners.size());
        // the cut is 800 wide and, being wider than the golden ratio, as high as that ratio gives
        assertEquals(800, result.quad.width(), 20);
        // 800 / 1.618 gives a height of about 494, so the width-to-height ratio must come out as
        // 1.618 within 0.01.
        assertEquals(1.618, (double) result.quad.width() / result.quad.height(), 0.01);
        for (Point p : result.corners) {
            // Each corner must lie within 20 px of one of the card's x edges and one of its y
            // edges, in whatever order the corners come.
            assertTrue(p.toString(), Math.min(Math.abs(p.x - 112), Math.abs(p.x - 912)) < 20);
            assertTrue(p.toString(), Math.min(Math.abs(p.y - 159), Math.abs(p.y - 609)) < 20);
        }

        // a frame with no card gives no cut, and the frame handed over is freed all the same
        Mat blank = new Mat(768, 1024, CvType.CV_8UC4, new Scalar(90, 90, 90, 255));
        // A separate clone is passed as memo so that its emptiness afterwards shows it was
        // released even though no cut was found.
        Mat blankMemo = blank.clone();
        assertNull(OCRCut.findContoursFitting(new OCRCut.OCRCutContext(), blank, blankMemo));
        assertTrue(blankMemo.empty());
    }

    @Test
    public void contextSettlesOnAWinnerAfterRepeatedFrames() {
        assertTrue(OpenCVLoader.initDebug());
        OCRCut.OCRCutContext context = new OCRCut.OCRCutContext();
        OCRCut.OCRCutResult winner = null;
        int frames = 0;
        // The loop stops at 10 frames, so a context that never settles fails the count check
        // instead of looping forever.
        while (winner == null && frames < 10) {
            OCRCut.OCRCutResult result = cut(context);
            assertNotNull(result);
            winner = context.compareResult(result);
            frames++;
        }
        // five results fill the cache, then three passes of a large enough card win
        assertEquals(7, frames);
        // The winner's area must exceed MIN_WINNER_AREA; smaller results never win.
        assertTrue(winner.area > OCRCut.OCRCutContext.MIN_WINNER_AREA);
    }

    @Test
    public void contextPassesOverSmallCardsAndGivesUpAfterTooManyFailures() {
        OCRCut.OCRCutContext context = new OCRCut.OCRCutContext();
        for (int i = 0; i < 8; i++) {
            OCRCut.OCRCutResult small = new OCRCut.OCRCutResult();
            // A 100 by 60 quad at resolution 2 stays below the winner area, so eight results, more
            // than fill the cache, still give no winner.
            small.resolution = 2;
            small.corners.addAll(Arrays.asList(new Point(0, 0), new Point(100, 0), new Point(100, 60), new Point(0, 60)));
            assertNull(context.compareResult(small));
        }
        // punish answers false for MAX_FAIL_COUNT calls and true on the next, which is when the
        // context gives up.
        for (int i = 0; i < OCRCut.OCRCutContext.MAX_FAIL_COUNT; i++) {
            assertFalse(context.punish());
        }
        assertTrue(context.punish());
    }

    @Test
    public void cutAndSaveFileTurnsTheShotUprightAndCutsItToTheScreenAndRefusesABrokenOne() throws Exception {
        TestHost host = new TestHost();
        File shot = new File(CameraUtil.getSavePath(host.activity), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            frame().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(shot.getAbsolutePath());
        // ROTATE_90 in the EXIF tag turns the 1024 by 768 frame upright as 768 by 1024, so the cut
        // keeps the height of 1024.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertTrue(CameraUtil.cutAndSaveFile(host.activity, Uri.fromFile(shot), shot));
        Bitmap cut = BitmapFactory.decodeFile(shot.getAbsolutePath());
        int[] screen = SystemUtil.getPhoneScreenWH(host.activity);
        assertEquals(1024, cut.getHeight());
        // The width follows the screen's proportions: on a 1080 by 1920 screen, 1024 × 1080 / 1920
        // gives 576, allowing 1 px of rounding.
        assertEquals(1024.0 * screen[0] / screen[1], cut.getWidth(), 1);

        File broken = new File(CameraUtil.getSavePath(host.activity), "broken.jpg");
        // Three bytes are not a decodable JPEG, so cutAndSaveFile answers false instead of
        // throwing.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        assertFalse(CameraUtil.cutAndSaveFile(host.activity, Uri.fromFile(broken), broken));
    }
}
