/*
 * Turns camera frames into bitmaps, then finds a large four-sided, near-rectangular outline in an
 * OpenCV frame and warps that region into an upright image. findContoursFitting first scores
 * sharpness as the mean Sobel response and may reject the frame. It then adds an edge map of the
 * grayscale frame to edge maps of selected HSV channels. It takes the widest qualifying
 * quadrilateral, rebuilds its corners from the convex hull, and warps the second input frame.
 * OCRCutContext keeps state across frames: which HSV channels to use (probed once, then locked), a
 * cache of recent results, and counters that pick a winner once the cache fills.
 * findContoursFitting releases imageMemo on every return path, and the caller owns a returned quad
 * until discard.
 */
package com.jalridex.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Build;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import com.jalridex.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class OCRCut {

    private static final String TAG = "OCRCut";

    /*
     * convert camera frame to bitmap
     *
     * @param image camera frame
     * @return bitmap or null
     */
    public static Bitmap convertImageProxyToBitmap(ImageProxy image) {

        @SuppressWarnings("UnsafeOptInUsageError")
        int format = image.getFormat();

        @SuppressWarnings("UnsafeOptInUsageError")
        Image jpegImage = image.getImage();

        // Without an underlying Image there is nothing to decode, so the method returns null.
        if (jpegImage == null) {
            return null;
        }

        Bitmap bitmap = null;
        if (format == ImageFormat.JPEG) {
            //属于JPEG格式
            ByteBuffer buffer = jpegImage.getPlanes()[0].getBuffer();
            // A JPEG frame carries its compressed bytes in its only plane, so that plane is
            // decoded directly.
            byte[] jpegData = new byte[buffer.capacity()];
            buffer.get(jpegData);
            bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, null);

        } else if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase()) || Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
            //如果是小米手机
            bitmap = BitmapUtil.getBitmap(image);

        } else {
            //YUV转NV21后压缩为JPEG
            Image.Plane[] planes = jpegImage.getPlanes();
            ByteBuffer yBuffer = planes[0].getBuffer();
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            int ySize = yBuffer.remaining();
            int uSize = uBuffer.remaining();
            int vSize = vBuffer.remaining();
            // The array holds all Y bytes, then the V buffer, then the U buffer, which is the
            // V-first chroma order that NV21 expects. Its size is the sum of the three remaining
            // counts.
            byte[] nv21 = new byte[ySize + uSize + vSize];
            //U and V are swapped
            yBuffer.get(nv21, 0, ySize);
            vBuffer.get(nv21, ySize, vSize);
            uBuffer.get(nv21, ySize + vSize, uSize);

            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, jpegImage.getWidth(), jpegImage.getHeight(), null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole frame is compressed to JPEG at quality 75 and decoded back, so the
            // platform codec does the YUV-to-RGB conversion.
            yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 75, out);

            byte[] imageBytes = out.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }

        return bitmap;
    }

    /**
     * find the card contour in a frame and cut it out with a perspective transform
     *
     * @param context   context of OCRCut
     * @param imageMat  frame used for contour search
     * @param imageMemo frame to cut from
     * @return OCRCutResult or null
     */
    public static OCRCutResult findContoursFitting(OCRCutContext context, Mat imageMat, Mat imageMemo) {

        Log.d(TAG, "input w: " + imageMat.width() + ", h: " + imageMat.height());

        // The size is read before imageMat is overwritten in place by the edge steps below, and it
        // is stored in the result.
        int width = imageMat.width();
        int height = imageMat.height();

        // 1. 计算画面清晰度
        Mat input = new Mat();
        // The copy lets the sharpness check convert to gray without touching imageMat, which is
        // still needed in colour for the HSV copy.
        imageMat.copyTo(input);
        //计算画面清晰度
        Imgproc.cvtColor(input, input, Imgproc.COLOR_BGR2GRAY);
        //利用Sobel算子提取边缘信息
        Mat sobel = new Mat();
        // Sobel with dx=1 and dy=1 gives the mixed derivative as 16-bit unsigned values. Its mean,
        // dev.val[0], is the sharpness score used for rejection, channel probing and result
        // ranking.
        Imgproc.Sobel(input, sobel, CvType.CV_16U, 1, 1);
        //计算均值
        Scalar dev = Core.mean(sobel);
        Log.d(TAG, "清晰度：" + dev.val[0]);
        //清晰度太低说明找不到边缘，根本不可能识别到物体
        if (context.discardByResolution(dev.val[0])) {
            input.release();
            sobel.release();
            imageMemo.release();
            return null;
        }
        Mat hsv = new Mat();
        // The colour copy is taken before imageMat is turned gray in place on the next lines.
        imageMat.copyTo(hsv);
        Mat memo = new Mat();
        //进行轮廓检查
        Imgproc.cvtColor(imageMat, imageMat, Imgproc.COLOR_BGR2GRAY);
        //进行高斯滤波去掉噪声(由于轮廓查找要求二值图像)
        Imgproc.GaussianBlur(imageMat, imageMat, new Size(5, 5), 2, 2);
        Imgproc.medianBlur(imageMat, imageMat, 23);
        Imgproc.Canny(imageMat, imageMat, 35, 105, 3, false);
        // Erode and then dilate run three iterations each, with the default 3x3 kernel (the empty
        // Mat) and replicated borders.
        Imgproc.erode(imageMat, imageMat, new Mat(), new Point(-1, -1), 3, Core.BORDER_REPLICATE, new Scalar(1));
        Imgproc.dilate(imageMat, imageMat, new Mat(), new Point(-1, -1), 3, Core.BORDER_REPLICATE, new Scalar(1));
        Log.d(TAG, "sw:" + imageMat.cols() + ", sh:" + imageMat.rows());

        Imgproc.cvtColor(hsv, hsv, Imgproc.COLOR_BGR2HSV);
        List<Mat> hsvChannels = new ArrayList<>();
        Core.split(hsv, hsvChannels);

        Mat input_h = null;
        Mat input_s = null;
        Mat input_v = null;
        boolean hasMixed = false;
        // While lockHSV is false, all three channels are processed. Once it is locked, only
        // channels whose bit is in useHSVOption are processed. For example, a mask of 5
        // (FLAG_V|FLAG_H) processes V and H and skips S.
        if (context.lockHSV == false || (context.useHSVOption & OCRCutContext.FLAG_V) == OCRCutContext.FLAG_V) {
            input_v = handleHSVChannel(hsvChannels, 2);
            // With weights 1.0 on 8-bit images the sum saturates at 255, so memo becomes the union
            // of both edge maps. hasMixed makes the next channels add onto memo instead of
            // starting again from imageMat.
            Core.addWeighted(imageMat, 1.0, input_v, 1.0, 0, memo);
            hasMixed = true;
        }

        if (context.lockHSV == false || (context.useHSVOption & OCRCutContext.FLAG_S) == OCRCutContext.FLAG_S) {
            input_s = handleHSVChannel(hsvChannels, 1);
            if (hasMixed) {
                Core.addWeighted(memo, 1.0, input_s, 1.0, 0, memo);
            } else {
                Core.addWeighted(imageMat, 1.0, input_s, 1.0, 0, memo);
                hasMixed = true;
            }
        }

        if (context.lockHSV == false || (context.useHSVOption & OCRCutContext.FLAG_H) == OCRCutContext.FLAG_H) {
            input_h = handleHSVChannel(hsvChannels, 0);
            if (hasMixed) {
                Core.addWeighted(memo, 1.0, input_h, 1.0, 0, memo);
            } else {
                Core.addWeighted(imageMat, 1.0, input_h, 1.0, 0, memo);
                hasMixed = true;
            }
        }

        // 2. find largest square
        FirstCannyResult canny_result = firstFindCanny(memo);

        boolean found = true;
        // The per-channel probe runs once: only while unlocked, after the merged map succeeded and
        // with sharpness above MIN_RESOLUTION. Each channel is searched alone, and channels that
        // find nothing are cleared from the mask. Example: mask 7 with only V succeeding gives 7 &
        // ~4 & ~2 = 1. If all three succeed, the mask is set to 0, which the following check turns
        // into FLAG_FULL.
        if (canny_result != null && context.lockHSV == false && dev.val[0] > OCRCutContext.MIN_RESOLUTION) {

            FirstCannyResult canny_h = null, canny_s = null, canny_v = null;

            if (input_v != null) {
                canny_v = firstFindCanny(input_v);
            }
            if (input_s != null) {
                canny_s = firstFindCanny(input_s);
            }
            if (input_h != null) {
                canny_h = firstFindCanny(input_h);
            }

            if (canny_h == null && canny_s == null && canny_v == null) {
                //全默认
                context.useHSVOption = OCRCutContext.FLAG_FULL;
            } else if (canny_h != null && canny_s != null && canny_v != null) {
                //全部
                context.useHSVOption = 0;
            } else {
                if (canny_h == null) {
                    context.useHSVOption &= (~OCRCutContext.FLAG_H);
                }
                if (canny_s == null) {
                    context.useHSVOption &= (~OCRCutContext.FLAG_S);
                }
                if (canny_v == null) {
                    context.useHSVOption &= (~OCRCutContext.FLAG_V);
                }
            }

            if(context.useHSVOption==0){
                context.useHSVOption=OCRCutContext.FLAG_FULL;
            }

            // From here on, later frames skip the probe and use only the chosen channels until
            // reset clears lockHSV.
            context.lockHSV = true;
            Log.w(TAG, "useHSVOption = " + context.useHSVOption);
        }

        // input_h, input_s and input_v are the same Mat objects as entries of hsvChannels, because
        // handleHSVChannel works in place and returns the list entry.
        imageMat.release();
        if (input_h != null) {
            input_h.release();
        }
        if (input_s != null) {
            input_s.release();
        }
        if (input_v != null) {
            input_v.release();
        }
        for (Mat channel : hsvChannels) {
            channel.release();
        }
        hsv.release();
        input.release();
        sobel.release();
        memo.release();
        if (canny_result == null) {
            //找不到最大轮廓
            imageMemo.release();
            return null;
        }

        List<MatOfPoint> hull_list = canny_result.hulls;
        MatOfPoint2f approxCurve = canny_result.approx;
        MatOfPoint square = canny_result.largestSquare;
        int maxSquareIndex = canny_result.index;

        // The square has exactly four vertices, because firstFindCanny keeps only approximations
        // with four rows.
        Point fp0 = square.toList().get(0);
        Point fp1 = square.toList().get(1);
        Point fp2 = square.toList().get(2);
        Point fp3 = square.toList().get(3);
        Log.d(TAG, "fp0:" + fp0.x + "," + fp0.y + "  fp1:" + fp1.x + "," + fp1.y + "  fp2:" + fp2.x + "," + fp2.y + " fp3:" + fp3.x + "," + fp3.y);

        // 3. find corner use hull_list and largest square
        MatOfPoint hull = hull_list.get(maxSquareIndex);
        MatOfPoint2f hull_point2f = new MatOfPoint2f();
        hull.convertTo(hull_point2f, CvType.CV_32F);
        {
            // The hull is approximated with a fixed 3-pixel tolerance, finer than the 2% of
            // perimeter used for selection, so short edges near rounded corners survive. This
            // overwrites the buffer shared with firstFindCanny.
            Imgproc.approxPolyDP(hull_point2f, approxCurve, 3, true);

            List<Point> pointList = new ArrayList<>();
            // delta is 2% of the fine polygon's perimeter. For a 1000x600 outline the perimeter is
            // 3200, so delta is 64 pixels.
            double delta = 0.02 * Imgproc.arcLength(approxCurve, true);
            // keep the hull points that lie near one of the square's corners
            for (Point p : approxCurve.toArray()) {
                // A hull vertex is kept when it lies within delta of at least one of the four
                // square corners.
                if (!(getSpacePointToPoint(p, square.toList().get(0)) > delta) ||
                        !(getSpacePointToPoint(p, square.toList().get(1)) > delta) ||
                        !(getSpacePointToPoint(p, square.toList().get(2)) > delta) ||
                        !(getSpacePointToPoint(p, square.toList().get(3)) > delta)) {
                    pointList.add(p);
                }
            }

            // Each pair of consecutive kept points, wrapping at the end, forms a line only if the
            // two are more than 2*delta apart (128 in the example). Points clustered around one
            // corner therefore produce no line.
            List<double[]> linesList = new ArrayList<>();
            for (int i = 0; i < pointList.size(); i++) {
                Point p1 = pointList.get(i);
                Point p2 = pointList.get((i + 1) % pointList.size());
                if (getSpacePointToPoint(p1, p2) > 2 * delta) {
                    linesList.add(new double[]{p1.x, p1.y, p2.x, p2.y});
                }
            }

            // Each line is intersected with the next, wrapping at the end, so there are as many
            // corner estimates as lines. A parallel pair adds (-1, -1).
            List<Point> cornersList = new ArrayList<>();
            for (int i = 0; i < linesList.size(); i++) {
                double[] ln1 = linesList.get(i);
                double[] ln2 = linesList.get((i + 1) % linesList.size());
                Point interPoint = computeIntersect(ln1, ln2);
                cornersList.add(interPoint);
            }

            sortCorners(cornersList);

            // With fewer than four lines the cut fails. With more than four, only the first four
            // sorted corners are used.
            if (cornersList.size() < 4) {
                found = false;
            } else {
                Point p0 = cornersList.get(0);
                Point p1 = cornersList.get(1);
                Point p2 = cornersList.get(2);
                Point p3 = cornersList.get(3);

                double dis01 = getSpacePointToPoint(p0, p1);
                double dis12 = getSpacePointToPoint(p1, p2);
                double dis23 = getSpacePointToPoint(p2, p3);
                double dis30 = getSpacePointToPoint(p3, p0);

                // kw is the longer of sides 1-2 and 3-0, and kh is the longer of sides 0-1 and
                // 2-3.
                double kw = Math.max(dis12, dis30);
                double kh = Math.max(dis01, dis23);

                // If the shape is taller than wide, the corner labels rotate by one step so the
                // long side maps to the output width. For example, kw 400 and kh 640 become kw 640
                // and kh 400.
                if (kw < kh) {
                    Point pt = p0.clone();
                    p0 = p3.clone();
                    p3 = p2.clone();
                    p2 = p1.clone();
                    p1 = pt.clone();
                    double ktemp = kw;
                    kw = kh;
                    kh = ktemp;
                }

                cornersList = Arrays.asList(p0, p1, p2, p3);
                Log.d(TAG, "w:" + kw + ", h:" + kh);
                Log.d(TAG, "p0:" + p0.x + "," + p0.y +
                        "  p1:" + p1.x + "," + p1.y +
                        "  p2:" + p2.x + "," + p2.y +
                        "  p3:" + p3.x + "," + p3.y);

                // 4. change perspective use corners
                {
                    double k = kw / kh;

                    // The output aspect is capped at 1.618. For kw 1000 and kh 500, k is 2, so k
                    // becomes 2/1.618 ≈ 1.236 and rows = 500*1.236 ≈ 618 for 1000 columns. When k
                    // ≤ 1.618, rows stay kh.
                    k = k > 1.618 ? k / 1.618 : 1;

                    Mat quadResMat = Mat.zeros((int) (kh * k), (int) kw, CvType.CV_8UC3);
                    Mat srcRect = new MatOfPoint2f(p0, p1, p2, p3);
                    // p0 maps to bottom-left, p1 to top-left, p2 to top-right and p3 to
                    // bottom-right, so the p0-p1 side becomes the left edge.
                    Mat dstRect = new MatOfPoint2f(new Point(0, quadResMat.rows()), new Point(0, 0),
                            new Point(quadResMat.cols(), 0), new Point(quadResMat.cols(), quadResMat.rows()));

                    Mat p = Imgproc.getPerspectiveTransform(srcRect, dstRect);
                    Imgproc.warpPerspective(imageMemo, quadResMat, p, quadResMat.size());
                    // Ownership of quadResMat passes to the result, and OCRCutResult.discard
                    // releases it.
                    imageMemo.release();

                    OCRCutResult result = new OCRCutResult();
                    result.quad = quadResMat;
                    result.corners = cornersList;
                    result.resolution = dev.val[0];
                    result.width = width;
                    result.height = height;
                    result.iterator = context.iterator;

                    return result;
                }
            }
        }
        // Execution reaches this point only when fewer than four corners were found, because the
        // other branch returns.
        if (found == false) {
            Log.w(TAG, "corners.size() < 4");
        }
        imageMemo.release();
        return null;
    }

    /**
     * HSV Channel to canny
     *
     * @param hsvChannels channels list
     * @param index       channel index
     * @return canny with especial channel
     */
    private static Mat handleHSVChannel(List<Mat> hsvChannels, int index) {
        // The blur, Canny and morphology steps overwrite the list entry itself, so the HSV
        // channel's data is replaced by its edge map.
        Mat channel = hsvChannels.get(index);
        Imgproc.GaussianBlur(channel, channel, new Size(7, 7), 2, 2);
        Imgproc.medianBlur(channel, channel, 23);

        Imgproc.Canny(channel, channel, 20, 60, 3, false);
        // Five dilations followed by three erosions with a 3x3 rectangle leave the edges thicker
        // overall, which closes small gaps between edge fragments.
        Imgproc.dilate(channel, channel, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)), new Point(-1, -1), 5, Core.BORDER_REPLICATE, new Scalar(3));
        Imgproc.erode(channel, channel, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)), new Point(-1, -1), 3, Core.BORDER_REPLICATE, new Scalar(1));

        return channel;
    }

    /**
     * Contours from every Mat passed in are merged into one pool. RETR_EXTERNAL keeps only outer
     * contours.
     */
    private static FirstCannyResult firstFindCanny(Mat... memoArray) {
        // 2. find contours
        List<MatOfPoint> contours = new ArrayList<>();
        for (Mat memo : memoArray) {
            List<MatOfPoint> array = new ArrayList<>();
            Imgproc.findContours(memo, array, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
            contours.addAll(array);
        }

        List<MatOfPoint> squares = new ArrayList<>();
        List<MatOfPoint> hull_list = new ArrayList<>();
        MatOfInt hull = new MatOfInt();
        MatOfPoint2f approxCurve = new MatOfPoint2f();
        approxCurve.convertTo(approxCurve, CvType.CV_32F);

        Log.d(TAG, "contours:" + contours.size());

        // Each contour's convex hull indices are mapped back to points. The hull is then
        // approximated with a tolerance of 2% of its perimeter.
        for (MatOfPoint cnt : contours) {
            Imgproc.convexHull(cnt, hull);
            Point[] contourArray = cnt.toArray();
            int[] indices = hull.toArray();
            List<Point> hullPoints = new ArrayList<Point>();
            for (int index : indices) {
                hullPoints.add(contourArray[index]);
            }
            MatOfPoint2f cc = new MatOfPoint2f();
            cc.fromList(hullPoints);

            Imgproc.approxPolyDP(cc, approxCurve, 0.02 * Imgproc.arcLength(cc, true), true);

            MatOfPoint approxf1 = new MatOfPoint();
            approxCurve.convertTo(approxf1, CvType.CV_32S);

            double area = Math.abs(Imgproc.contourArea(approxCurve));
            // A candidate must have exactly four vertices, an area above 150000 square pixels, and
            // be convex.
            if (approxCurve.rows() == 4) {
                if (area > 150000) {
                    if (Imgproc.isContourConvex(approxf1)) {
                        Log.d(TAG, "isContourConvex");
                        double maxCosine = 0;
                        // j = 2, 3 and 4 test the angles at vertices 1, 2 and 3 against their
                        // neighbours. The candidate is kept only if every tested |cos| is below
                        // 0.4, i.e. between about 66 and 114 degrees.
                        for (int j = 2; j < 5; j++) {
                            double cosine = Math.abs(getAngle(approxf1.toArray()[j % 4], approxf1.toArray()[j - 2], approxf1.toArray()[j - 1]));
                            maxCosine = Math.max(maxCosine, cosine);
                        }

                        if (maxCosine < 0.4) {
                            MatOfPoint hullD = new MatOfPoint();
                            // The full hull is stored as integer points in the same position as
                            // its square, so the index found below matches both lists.
                            cc.convertTo(hullD, CvType.CV_32S);
                            squares.add(approxf1);
                            hull_list.add(hullD);
                        }
                    }
                }
            }
        }

        int maxSquareIndex = findLargestSquare(squares);
        if (maxSquareIndex < 0) {
            Log.w(TAG, "index < 0");
            return null;
        }
        MatOfPoint square = squares.get(maxSquareIndex);

        if (square.rows() == 0 || square.cols() == 0) {
            Log.w(TAG, "largestSquare:" + square.rows() + "," + square.cols());
            return null;
        }

        FirstCannyResult canny_result = new FirstCannyResult();
        canny_result.index = maxSquareIndex;
        // approxCurve is the shared buffer and holds the last contour's approximation, not the
        // chosen square's. The caller overwrites it with approxPolyDP.
        canny_result.approx = approxCurve;
        canny_result.hulls = hull_list;
        canny_result.largestSquare = square;

        return canny_result;
    }

    /**
     * index points into hulls for the entry matching largestSquare.
     */
    private static class FirstCannyResult {
        public int index;
        public MatOfPoint2f approx;
        public List<MatOfPoint> hulls;
        public MatOfPoint largestSquare;
    }

    /**
     * get the rect whose bounding box is not smaller in width and height than the previous best
     * @param squares rect list
     * @return max rect index, -1 if list is empty
     */
    private static int findLargestSquare(List<MatOfPoint> squares) {
        if (squares.size() == 0) {
            return -1;
        }

        // The loop keeps the last square whose bounding box is at least as wide and as tall as the
        // current best. Example: boxes 500x300, 600x250 and 400x400 return index 0, because the
        // second is shorter and the third is narrower. Ties go to the later square.
        int index = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        int maxSquareIndex = 0;
        for (MatOfPoint square : squares) {
            org.opencv.core.Rect rectangle = Imgproc.boundingRect(square);

            if (rectangle.width >= maxWidth && rectangle.height >= maxHeight) {
                maxWidth = rectangle.width;
                maxHeight = rectangle.height;
                maxSquareIndex = index;
            }
            index++;
        }
        return maxSquareIndex;
    }

    /**
     * cosine of the angle at pt0 between pt0->pt1 and pt0->pt2
     * @param pt1 first end point
     * @param pt2 second end point
     * @param pt0 vertex
     * @return cos value
     */
    private static double getAngle(Point pt1, Point pt2, Point pt0) {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        // The 1e-10 term keeps the division finite when an end point coincides with the vertex;
        // the result is then 0. Example: pt1 (1,0), pt2 (0,1) and pt0 (0,0) give 0, a right angle.
        return (dx1 * dx2 + dy1 * dy2)
                / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    /**
     * distance between two points
     * @param a v1
     * @param b v2
     * @return length
     */
    private static double getSpacePointToPoint(Point a, Point b) {
        return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    /**
     * Computes the intersection of two lines, each defined by two Points.
     * Will return (-1, -1) if lines are parallel.
     *
     * @param line1 1st line, represented as [x1, y1, x2, y2]
     * @param line2 2nd line, represented as [x3, y3, x4, y4]
     * @return intersection point
     */
    private static Point computeIntersect(double[] line1, double[] line2) {
        // ((x1*y2 - y1*x2) * (x3 - x4) - (x1 - x2) * (x3*y4 - y3*x4)) / ((x1 - x2) *
        // (y3 - y4) - (y1 - y2) * (x3 - x4)),
        // ((x1*y2 - y1*x2) * (y3 - y4) - (y1 - y2) * (x3*y4 - y3*x4)) / ((x1 - x2) *
        // (y3 - y4) - (y1 - y2) * (x3 - x4)))
        if (line1.length != 4 || line2.length != 4) {
            // Input arrays that are not exactly four values long raise ClassFormatError instead of
            // returning a point.
            throw new ClassFormatError();
        }

        double x1 = line1[0];
        double y1 = line1[1];
        double x2 = line1[2];
        double y2 = line1[3];

        double x3 = line2[0];
        double y3 = line2[1];
        double x4 = line2[2];
        double y4 = line2[3];

        // A zero denominator means the lines are parallel or the same. Example: (0,0)-(2,2) with
        // (0,2)-(2,0) gives divide -8 and xn = yn = -8, so the point is (1,1).
        double divide = ((x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4));

        if (divide != 0) {

            double xn = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4));
            double yn = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4));

            Point p = new Point();
            p.x = xn / divide;
            p.y = yn / divide;
            return p;
        } else {
            return new Point(-1, -1);
        }
    }

    /**
     * Move the left-most point (min x) to the front, then sort the rest by slope relative to it
     *
     * @param corners list of points to sort
     */
    private static void sortCorners(List<Point> corners) {
        if (corners.size() == 0) {
            return;
        }

        int index = 0;
        Point tl = corners.get(0);
        for (int i = 1; i < corners.size(); i++) {
            Point temp = corners.get(i);
            if (tl.x > temp.x) {
                tl = temp;
                index = i;
            }
        }

        // If the first point is already the leftmost, index stays 0 and both writes change
        // nothing.
        corners.set(index, corners.get(0));
        corners.set(0, tl);

        Point lCenter = corners.get(0);

        int i = 1;
        // An exchange sort puts the remaining points in ascending order of slope dy/dx measured
        // from the leftmost point. The list is sorted in place, so it must support set.
        while (i < corners.size()) {
            int t = i + 1;
            while (t < corners.size()) {
                Point a = corners.get(i);
                Point b = corners.get(t);

                double tanA = (a.y - lCenter.y * 1.0) / (a.x - lCenter.x);
                double tanB = (b.y - lCenter.y * 1.0) / (b.x - lCenter.x);
                if (tanA > tanB) {
                    Point temp = a.clone();
                    corners.set(i, corners.get(t));
                    corners.set(t, temp);
                }
                t++;
            }
            i++;
        }
    }

    /**
     * result of OCRCut
     */
    public static class OCRCutResult {
        /**
         * corners are in the order p0 to p3 used for the warp. area is filled by
         * OCRCutContext.getArea when the result is cached.
         */
        List<Point> corners;
        Mat quad;
        int area;
        int width, height;
        int iterator;
        long timestamp = 0;

        double resolution;

        public OCRCutResult() {
            corners = new ArrayList<Point>();
        }

        @Override
        public String toString() {
            return "OCRCutResult{" +
                    "resolution=" + resolution +
                    ", area=" + area +
                    '}';
        }

        /**
         * discard releases only the warped image. After a result is dropped, its quad must not be
         * used.
         */
        public void discard() {
            if (quad != null) {
                quad.release();
            }
        }

    }

    /**
     * search context,include last result or state
     */
    public static class OCRCutContext {

        /**
         * These bits select the V, S and H channels in useHSVOption. FLAG_FULL, value 7, selects
         * all three.
         */
        public static final int FLAG_V = 0x01;
        public static final int FLAG_S = 0x02;
        public static final int FLAG_H = 0x04;
        public static final int FLAG_FULL = FLAG_V | FLAG_S | FLAG_H;

        public static final double MIN_RESOLUTION = 1.0;

        public static final int MAX_CACHE_SIZE = 5;
        public static final int MAX_FAIL_COUNT = 18;
        public static final int ITERATOR_COUNT = 3;
        public static final int MIN_WINNER_AREA = 300000;

        LinkedList<OCRCutResult> resultList;
        boolean lockHSV;
        boolean freeze;
        int iterator;
        int failCount;
        int useHSVOption;

        public OCRCutContext() {
            this.freeze = false;
            resultList = new LinkedList<>();
            iterator = 0;
            failCount = 0;
            useHSVOption = FLAG_FULL;
        }

        /**
         * A result below MIN_RESOLUTION is released at once. Otherwise it is timestamped, given
         * its polygon area and cached. Once five results are cached, selection runs. A null return
         * means keep feeding frames. A returned winner stays in resultList.
         */
        public OCRCutResult compareResult(OCRCutResult ret) {
            if (ret.resolution < OCRCutContext.MIN_RESOLUTION) {
                ret.discard();
                Log.d(TAG, "discard low resolution result:" + ret.resolution);
                return null;
            }

            ret.timestamp = System.currentTimeMillis();
            ret.area = getArea(ret.corners);
            resultList.add(ret);
            if (resultList.size() >= OCRCutContext.MAX_CACHE_SIZE) {
                return compareResult();
            }
            return null;
        }

        /**
         * Only freeze is read and written under the context's lock.
         */
        public synchronized void setFreeze(boolean freeze) {
            Log.w(TAG, "OCRCutContext.freeze: " + freeze);
            this.freeze = freeze;
        }

        public synchronized boolean getFreeze() {
            return freeze;
        }

        /**
         * This also clears lockHSV, so the next successful frame probes the HSV channels again.
         */
        public void reset() {
            // clear all state
            resultList.clear();
            iterator = 0;
            freeze = false;
            failCount = 0;
            lockHSV = false;
            useHSVOption = FLAG_FULL;
        }

        /**
         * Failure increases the penalty, and it is over, return true to stop searching
         *
         * @return true自动重置，false继续
         */
        public boolean punish() {
            // The counter is cleared only by reset. The 19th call after a reset makes failCount
            // exceed 18, resets the context and returns true.
            failCount++;
            if (failCount > MAX_FAIL_COUNT) {
                reset();
                return true;
            }
            return false;
        }

        protected boolean discardByResolution(double dev) {

            // With at least four cached results, the frame is rejected when dev is below the mean
            // cached sharpness lowered by 10% per iterator step and also below 1.7. Example: mean
            // 2.0 and iterator 1 give 1.8, so dev 1.5 is rejected and dev 1.75 is kept. With fewer
            // cached results, the fixed MIN_RESOLUTION floor applies instead.
            if (resultList.size() >= MAX_CACHE_SIZE - 1) {
                int len = resultList.size();
                double mean = 0;
                for (int i = 0; i <= len - 1; i++) {
                    Log.w(TAG, "m:" + resultList.get(i).resolution);
                    mean += resultList.get(i).resolution;
                }
                mean /= len;
                if (mean * (1 - iterator * 0.1) > dev && dev < 1.7) {
                    return true;
                }
            } else if (dev < MIN_RESOLUTION) {
                return true;
            }
            return false;
        }

        private int getArea(List<Point> corners) {
            if (corners == null) {
                return 0;
            }
            int area = 0;
            for (int i = 0; i < corners.size(); i++) {
                int j = (i + 1) % corners.size();
                // The shoelace sum is truncated to int at each step. Example: (0,0), (10,0),
                // (10,10), (0,10) sum to 200, which halves to 100.
                area = (int) ((int) (area + corners.get(i).x * corners.get(j).y) - corners.get(i).y * corners.get(j).x);
            }
            area /= 2;
            return Math.abs(area);
        }

        private OCRCutResult compareResult() {
            Log.d(TAG, "now cache size: " + resultList.size());
            // The cache is sorted by ascending sharpness, so the sharpest result is last.
            Collections.sort(resultList, (a1, b1) -> {
                if (a1.resolution == b1.resolution) {
                    return 0;
                }
                return a1.resolution < b1.resolution ? -1 : 1;
            });

            // resolution最低的去掉
            OCRCutResult lowest = resultList.get(0);
            if (lowest != null) {
                lowest.discard();
                resultList.remove(lowest);
            }
            int size = resultList.size();

            // area大于某个阈值的靠前的才行
            for (int i = 0; i < 2; i++) {
                int k = size - 1 - i;

                if (k < 0) {
                    return null;
                }

                OCRCutResult candidate = resultList.get(k);
                if (candidate.area > MIN_WINNER_AREA) {
                    iterator++;
                    if (iterator < ITERATOR_COUNT) {
                        return null;
                    } else {
                        Log.w(TAG, "winner: " + candidate);
                        return candidate;
                    }
                }
            }
            return null;
        }
    }
}
