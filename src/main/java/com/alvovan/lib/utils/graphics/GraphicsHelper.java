/*
 * Builds the bitmaps for shape pieces cut from an image. generatePathFrom turns a list of typed
 * points into an Android Path in bitmap-local coordinates. Each image method then sizes a bitmap
 * from the piece's top-left and bottom-right points, draws the source image into it, and erases
 * everything outside the path with a CLEAR paint on an inverse fill. Several methods return a pair
 * made of the cut piece and a second bitmap of the same size, holding either an outline or a dark
 * grey image of the shape. Shading comes from drawInnerShadowOn. The bounding points must already
 * hold the piece's extent, which calculatePointsFrom and createPolygonFrom build by widening the
 * points they are given in place.
 */
package com.alvovan.lib.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.Utils;

import java.util.List;

public class GraphicsHelper {
    /**
     * Palette of seven piece colours that getColorByIndex picks from in order. They are plain
     * static fields, so reassigning one changes the colour of every piece image drawn afterwards.
     */
    public static int COLOR_SHAPE1 = Color.rgb(15, 166, 219);
    public static int COLOR_SHAPE2 = Color.rgb(215, 65, 67);
    public static int COLOR_SHAPE3 = Color.rgb(255, 183, 0);
    public static int COLOR_SHAPE4 = Color.rgb(121, 200, 67);
    public static int COLOR_SHAPE5 = Color.rgb(246, 138, 42);
    public static int COLOR_SHAPE6 = Color.rgb(195, 114, 214);
    public static int COLOR_SHAPE7 = Color.rgb(113, 103, 167);

    /**
     * Dark grey fill used for the second ("spot") bitmap of the puzzle methods.
     */
    public static int COLOR_PUZZLE = Color.rgb(50, 50, 50);

    static public Pair<Bitmap, Bitmap> createAnswerImageFrom(GameGraphicsState state) {

        // A null or empty path gives null rather than a pair, so callers must check before
        // unpacking it.
        if (state.currentPath == null || state.currentPath.isEmpty()) {
            return null;
        }

        Log.d("Bitmap", "Bitmap createAnswerImageFrom");

        List<Point> currentPath = state.currentPath;
        float pathScale = state.pathScale;
        Point topLeftPoint = state.topLeftPoint;
        Point bottomRightPoint = state.bottomRightPoint;
        int topLeftX = topLeftPoint.getIntX();
        int topLeftY = topLeftPoint.getIntY();
        Path answerPath = generatePathFrom(currentPath, topLeftX, topLeftY, pathScale);

        // The negated corner makes width and height equal bottom-right minus top-left. For a box
        // from (40,30) to (140,90) the bitmap is 100 by 60 and the background is drawn at
        // (-40,-30), so the box's corner lands at the origin, where generatePathFrom has put the
        // path.
        int bitmapX = -topLeftPoint.getIntX();
        int bitmapY = -topLeftPoint.getIntY();
        int bitmapW = bottomRightPoint.getIntX() + bitmapX;
        int bitmapH = bottomRightPoint.getIntY() + bitmapY;

        Log.d("Bitmap", "Bitmap create resultBitmap");
        Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH,
                imageBitmapConfig());

        // The outline bitmap is always ARGB_4444, whatever imageBitmapConfig chooses for the piece
        // image.
        Bitmap pathImage = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_4444);

        resultingImage.eraseColor(0);

        Canvas canvas = new Canvas(resultingImage);
        Canvas pathCanvas = new Canvas(pathImage);

        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // SRC replaces destination pixels instead of blending, so the background's own alpha is
        // copied as it is.
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Paint paintBM = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        canvas.drawBitmap(state.backgroundImage, bitmapX, bitmapY, mBitmapPaint);

        // With the inverse fill, the CLEAR paint covers everything outside the piece and makes it
        // transparent, while the inside keeps the background.
        answerPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(answerPath, paintBM);

        // The same path object is reused for the outline, so its fill rule is put back before
        // stroking.
        answerPath.setFillType(Path.FillType.WINDING);

        // Outline width is 4 dp, doubled to 8 dp on screens Utils reports as larger than normal,
        // then converted to pixels with the view's context.
        int lineWidthInDp = 4;
        if (Utils.isScreenLargerThanNormal(state.playGameView.getContext())) {
            lineWidthInDp = 8;
        }

        final Paint paint = new Paint();
        paint.setStrokeWidth(Utils.convertDpToPixel(lineWidthInDp, state.playGameView.getContext()));
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // The stroke is centred on the path, so half its width falls outside the piece edge.
        paint.setStyle(Paint.Style.STROKE);

        pathCanvas.drawPath(answerPath, paint);

        return new Pair<Bitmap, Bitmap>(resultingImage, pathImage);
    }

    /**
     * Fills the shape with its palette colour as a radial gradient instead of cutting it from a
     * picture. The bitmap size is bottom-right minus top-left, the same size createAnswerImageFrom
     * gets by negating the corner.
     */
    static public Bitmap createAnswerImageFromState(ShapeState shapeState, float pathScale) {

        List<Point> currentPath = shapeState.getPoints();
        Point topLeftPoint = shapeState.getTopLeftPoint();
        Point bottomRightPoint = shapeState.getBottomRightPoint();
        int topLeftX = topLeftPoint.getIntX();
        int topLeftY = topLeftPoint.getIntY();
        Path answerPath = generatePathFrom(currentPath, topLeftX, topLeftY, pathScale);

        int bitmapX = topLeftX;
        int bitmapY = topLeftY;
        int bitmapW = bottomRightPoint.getIntX() - bitmapX;
        int bitmapH = bottomRightPoint.getIntY() - bitmapY;

        Log.d("Bitmap", "Bitmap create resultBitmap");
        // Always ARGB_8888 here, unlike the methods that use imageBitmapConfig.
        Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);

        resultingImage.eraseColor(0);

        Canvas canvas = new Canvas(resultingImage);

        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Paint paintBM = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // the shape's color, fading from transparent in the center to mostly opaque at the edge
        int color = getColorByIndex(shapeState.getIndex());
        // The three stops share one RGB colour and differ only in alpha: 0, 70 and 200 out of 255.
        int[] colors = new int[3];
        colors[0] = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
        colors[1] = Color.argb(70, Color.red(color), Color.green(color), Color.blue(color));
        colors[2] = Color.argb(200, Color.red(color), Color.green(color), Color.blue(color));


        // Centre and radius use integer division. A 100 by 60 bitmap gives centre (50,30) and
        // radius 50, with stops at 0, 27.5 and 47.5 pixels. CLAMP keeps alpha 200 beyond 47.5 px,
        // so the far corners of the box get that alpha.
        RadialGradient gradient = new RadialGradient(
                bitmapW / 2, bitmapH / 2, Math.max(bitmapW, bitmapH) / 2, colors,
                new float[]{0f, 0.55f, 0.95f}, Shader.TileMode.CLAMP);
        paintBM.setShader(gradient);
        // paintBM has no xfermode yet, so this is a normal blended fill of the piece.
        canvas.drawPath(answerPath, paintBM);

        // Only now is the paint switched to CLEAR. The shader stays set, but CLEAR zeroes pixels
        // whatever the source colour, so with the inverse fill everything outside the path is
        // wiped.
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        answerPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(answerPath, paintBM);
        answerPath.setFillType(Path.FillType.WINDING);

        return resultingImage;
    }


    /**
     * Draws a faint dark fill of the shape at the top of the bitmap, then the background cut to
     * the shape pxOffset pixels lower over it. The dark fill therefore shows only where the lower
     * copy does not cover it. The bitmap is made pxOffset taller than the box to fit the shifted
     * copy.
     */
    static public Bitmap createEmbossAnswerImageFromState(
            ShapeState shapeState,
            float pathScale,
            float pxOffset,
            Bitmap backgroundImage) {

        List<Point> currentPath = shapeState.getPoints();
        Point topLeftPoint = shapeState.getTopLeftPoint();
        Point bottomRightPoint = shapeState.getBottomRightPoint();
        int topLeftX = topLeftPoint.getIntX();
        int topLeftY = topLeftPoint.getIntY();
        Path answerPath = generatePathFrom(currentPath, topLeftX, topLeftY, pathScale);

        int bitmapX = -topLeftPoint.getIntX();
        int bitmapY = -topLeftPoint.getIntY();
        int bitmapW = bottomRightPoint.getIntX() + bitmapX;
        int bitmapH = bottomRightPoint.getIntY() + bitmapY;
        // The sum is truncated to an int. A box 60 high with pxOffset 6.5 gives (int) 66.5 = 66.
        bitmapH = (int) (bitmapH + pxOffset);

        Log.d("Bitmap", "Bitmap create resultBitmap");
        Bitmap resultingImage = Bitmap.createBitmap(bitmapW, bitmapH, GraphicsHelper.imageBitmapConfig());

        resultingImage.eraseColor(0);

        Canvas canvas = new Canvas(resultingImage);

        // save and restore limit this clip to the dark fill, so the next clip starts again from
        // the full bitmap.
        canvas.save();
        canvas.clipPath(answerPath);
        canvas.drawColor(Color.argb(30, 0, 0, 0));
        canvas.restore();

        // This translate and the clip below are never restored. Every later draw in this method,
        // including the inner shade, is therefore shifted down and confined to the piece.
        canvas.translate(0, pxOffset);



        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        canvas.clipPath(answerPath);
        // bitmapX and bitmapY are the negated top-left, so the background area under the piece
        // lines up with the path.
        canvas.drawBitmap(backgroundImage, bitmapX, bitmapY, mBitmapPaint);


        final Paint paint = new Paint();
        // A 2 px stroke at alpha 13 darkens the edge only slightly. Because of the clip, only its
        // inner half shows.
        paint.setStrokeWidth(2f);
        paint.setColor(Color.argb(13, 0, 0, 0));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawPath(answerPath, paint);

        // The shade bitmap has the full result size but is drawn at (0,0) under the current
        // translate and clip, so only the part inside the shifted piece is kept.
        Bitmap innerShade = Bitmap.createBitmap(bitmapW, bitmapH, GraphicsHelper.imageBitmapConfig());

        innerShade.eraseColor(0);

        drawInnerShadowOn(innerShade, answerPath);
        canvas.drawBitmap(innerShade, 0, 0, null);

        return resultingImage;
    }



    /**
     * Default inner shadow: no offset, a 5 px stroke, blur radius 12 and black at alpha 120, which
     * shades the whole inner edge evenly.
     */
    private static void drawInnerShadowOn(Bitmap innerShade, Path answerPath) {
        drawInnerShadowOn(innerShade, answerPath, 0, 0, 5, 12, Color.argb(120, 0, 0, 0));
    }

    /**
     * Fills the path, translated by (tX,tY) and widened by half of width through FILL_AND_STROKE,
     * using a black INNER blur at alpha 225. It then paints color with SRC_OUT. An offset such as
     * tY = 30 moves this blurred shape down, so once the caller clips to the untranslated path the
     * shade lies along the top inner edge. The canvas is returned so callers can draw more on the
     * same bitmap.
     */
    private static Canvas drawInnerShadowOn(Bitmap innerShade, Path answerPath, int tX, int tY, int width, int radius, int color) {
        final Canvas canvasShade = new Canvas(innerShade);
        // INNER blurs only inside the shape's edge and leaves nothing outside it.
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.INNER);
        Paint paint2 = new Paint();
        paint2.setStrokeWidth(width);

        paint2.setColor(Color.argb(225, 0, 0, 0));
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);

        paint2.setAntiAlias(true);
        paint2.setMaskFilter(blurMaskFilter);

        // save and restore keep the offset off the SRC_OUT pass, which must cover the whole
        // bitmap.
        canvasShade.save();
        canvasShade.translate(tX , tY);
        canvasShade.drawPath(answerPath, paint2);

        canvasShade.restore();

        // SRC_OUT keeps the colour in proportion to how transparent each pixel is. The colour is
        // full where the shape is absent and fades across the blurred rim. At the shape's fully
        // covered alpha of 225, a colour with alpha 120 keeps about 120 × 30 / 255 ≈ 14.
        canvasShade.drawColor(color, PorterDuff.Mode.SRC_OUT);
        return canvasShade;
    }



    /**
     * Cycles through the seven palette colours: index 0 gives colour 1, index 2 gives colour 3,
     * and index 7 wraps back to colour 1. Java's % keeps the sign, so index -3 yields -2 and index
     * -8 yields 0, and both fall to the default colour 1.
     */
    private static int getColorByIndex(int index) {
        int color;
        int colorIndexByIndex = (index % 7) + 1;

        switch (colorIndexByIndex) {
            case 1:
                color = COLOR_SHAPE1;
                break;
            case 2:
                color = COLOR_SHAPE2;
                break;
            case 3:
                color = COLOR_SHAPE3;
                break;
            case 4:
                color = COLOR_SHAPE4;
                break;
            case 5:
                color = COLOR_SHAPE5;
                break;
            case 6:
                color = COLOR_SHAPE6;
                break;
            case 7:
                color = COLOR_SHAPE7;
                break;
            default:
                color = COLOR_SHAPE1;
                break;
        }
        return color;
    }

    /**
     * Scales move, line and cubic points, rounds them to ints and stores them in order. Each one
     * also widens topLeftPoint and bottomRightPoint in place through their recalculate methods.
     * Quad points and other types are skipped, so the arrays, sized for the whole list, keep zeros
     * at the tail. For a cubic, only the point's own x and y count, not its control points.
     */
    static public Polygon createPolygonFrom(List<Point> currentPath, Point topLeftPoint,Point bottomRightPoint, float pathScale) {

        int[] x = new int[currentPath.size()];
        int[] y = new int[currentPath.size()];
        int i = 0;
        for (Point point : currentPath) {
            if (point.getType() == Point.POINT_MOVE_TO ||
                    point.getType() == Point.POINT_LINE_TO ||
                    point.getType() == Point.POINT_CUBE_TO) {
                // Math.round applies to the scaled value: (10.4, 3.6) at scale 2 becomes (21, 7).
                int currentX = Math.round(point.getX() * pathScale);
                int currentY = Math.round(point.getY() * pathScale);

                x[i] = currentX;
                y[i] = currentY;

                topLeftPoint.recalculateAsTopLeftPoint(currentX, currentY);
                bottomRightPoint.recalculateAsBottomRightPoint(currentX, currentY);

                i++;
            }
        }
        return new Polygon(x, y, i - 1);
    }

    /**
     * Performs the same bounding-box pass as createPolygonFrom but also takes quad points and
     * stores no coordinates. Only each point's own x and y are used, so the box is the extent of
     * these points, not of the curves drawn between them.
     */
    public static void calculatePointsFrom(List<Point> currentPath, final Point topLeftPoint,
                                           final Point bottomRightPoint, float pathScale) {
        for (Point point : currentPath) {
            if (point.getType() == Point.POINT_MOVE_TO
                    || point.getType() == Point.POINT_LINE_TO
                    || point.getType() == Point.POINT_CUBE_TO
                    || point.getType() == Point.POINT_QUAD_TO) {
                int currentX = Math.round(point.getX() * pathScale);
                int currentY = Math.round(point.getY() * pathScale);

                topLeftPoint.recalculateAsTopLeftPoint(currentX, currentY);
                bottomRightPoint.recalculateAsBottomRightPoint(currentX, currentY);

            }
        }
    }

    /**
     * Builds a closed Path. Each coordinate is multiplied by pathScale and then has the given
     * top-left subtracted, so the corner of the piece sits at the origin. Callers pass a top-left
     * already in scaled units, as calculatePointsFrom produces, sometimes moved out by padding.
     * Points of any other type are logged and skipped.
     */
    static public Path generatePathFrom(List<Point> currentPath, int topLeftX, int topLeftY, float pathScale) {
        Path answerPath = new Path();
        for (int i = 0; i < currentPath.size() - 1; i++) {
            Point point = currentPath.get(i);
            Point pointNext = currentPath.get(i);
            if (point.getType() == Point.POINT_MOVE_TO
                    || point.getType() == Point.POINT_LINE_TO
                    || point.getType() == Point.POINT_CUBE_TO
                    || point.getType() == Point.POINT_QUAD_TO) {
                // Move and line coordinates are rounded before shifting, while the curve branches
                // below use the unrounded floats. For example, x 50.3 at scale 2 with top-left x
                // 40 gives round(100.6) - 40 = 61.
                int currentX = Math.round(point.getX() * pathScale);
                int currentY = Math.round(point.getY() * pathScale);
                int x = currentX - topLeftX;
                int y = currentY - topLeftY;

                Log.e("generatePathFrom", x + " : " + y);

                if (point.getType() == Point.POINT_MOVE_TO) {
                    answerPath.moveTo(x, y);
                } else if (point.getType() == Point.POINT_LINE_TO) {

                    if (pointNext.getType() == Point.POINT_LINE_TO){
                        int currentX2 = Math.round(pointNext.getX() * pathScale);
                        int currentY2 = Math.round(pointNext.getY() * pathScale);
                        int x2 = currentX2 - topLeftX;
                        int y2 = currentY2 - topLeftY;
                        answerPath.quadTo(x, y, x2, y2);
                    }else {
                        answerPath.lineTo(x, y);
                    }

                } else if (point.getType() == Point.POINT_CUBE_TO) {
                    // Path.cubicTo takes two control points and then the end point. Here the
                    // point's own x and y become the first control point, CP1 the second, and CP2
                    // the end point.
                    answerPath.cubicTo(
                            point.getX() * pathScale - topLeftX, point.getY() * pathScale- topLeftY,
                            point.getCP1X() * pathScale- topLeftX, point.getCP1Y() * pathScale-topLeftY,
                            point.getCP2X() * pathScale- topLeftX, point.getCP2Y() * pathScale-topLeftY);
                } else if (point.getType() == Point.POINT_QUAD_TO) {
                    // Path.quadTo takes a control point and then the end point, so the point's own
                    // x and y act as the control point and CP1 is where the segment ends.
                    answerPath.quadTo(point.getX() * pathScale- topLeftX,
                            point.getY() * pathScale- topLeftY,
                            point.getCP1X() * pathScale- topLeftX,
                            point.getCP1Y() * pathScale- topLeftY);
                }
            } else {
                Log.e("generatePathFrom", "point.getType() " + point.getType());
            }
        }
        // close joins the last point back to the start of the current contour, sealing the shape
        // for filling and for outline strokes.
        answerPath.close();
        return answerPath;
    }

    /**
     * ARGB_4444 stores each pixel in 2 bytes instead of 4. A 100 by 60 bitmap then takes 12,000
     * bytes rather than 24,000. It is chosen on API level 10 and below.
     */
    static public Bitmap.Config imageBitmapConfig() {
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        if (Build.VERSION.SDK_INT <= 10) {
            config = Bitmap.Config.ARGB_4444;
        }
        return config;
    }

    /**
     * Cuts the piece out of src scaled by imageScale. The path and bounding points are in the
     * scaled image's pixel units, and the result is exactly the box size, with no padding.
     */
    static public Bitmap thumbImageFrom(
            Bitmap src,
            List<Point> path,
            Point topLeftPoint,
            Point bottomRightPoint,
            float pathScale,
            float imageScale) {

        int topLeftX = topLeftPoint.getIntX();
        int topLeftY = topLeftPoint.getIntY();

        Path answerPath = generatePathFrom(path, topLeftX, topLeftY, pathScale);

        int bitmapX = topLeftPoint.getIntX();
        int bitmapY = topLeftPoint.getIntY();
        int bitmapW = bottomRightPoint.getIntX() - bitmapX;
        int bitmapH = bottomRightPoint.getIntY() - bitmapY;

        float scale = imageScale;

        Log.d("Bitmap", "Bitmap create resultBitmap");
        Bitmap resultingImage = Bitmap.createBitmap(
                bitmapW, bitmapH,
                imageBitmapConfig());

        resultingImage.eraseColor(0);

        Canvas canvas = new Canvas(resultingImage);

        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Paint paintBM = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Translate followed by scale maps a src pixel p to p × scale − corner. With scale 0.5 and
        // corner (40,30), src pixel (80,60) lands at (0,0).
        canvas.translate(-bitmapX, -bitmapY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(src, 0, 0, mBitmapPaint);

        // The fill type is independent of the canvas state, and restore only undoes the matrix.
        // The path, already in bitmap coordinates, is therefore drawn without the image scale.
        answerPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.restore();
        canvas.drawPath(answerPath, paintBM);

        return resultingImage;
    }

    /**
     * Returns the spot first, a dark grey image of the piece's shape, and the cut piece second,
     * both at the same padded size. The piece comes second here but first in
     * createAnswerImageFrom.
     */
    static public Pair<Bitmap, Bitmap> puzzleImagesFrom(
            Bitmap src,
            List<Point> path,
            Point topLeftPoint,
            Point bottomRightPoint,
            float pathScale,
            float imageScale) {

        // padding around the piece on every side
        int additionalSize = 15;
        // Moving the corner 15 px up and left shifts the path 15 px into the bitmap.
        int topLeftX = topLeftPoint.getIntX() - additionalSize;
        int topLeftY = topLeftPoint.getIntY() - additionalSize;
        Path answerPath = generatePathFrom(path, topLeftX, topLeftY, pathScale);

        int bitmapX = topLeftX;
        int bitmapY = topLeftY;
        // The size adds another 30 to a span already measured from the moved corner, so the margin
        // is 15 on the left and top but 30 on the right and bottom. A box from (40,30) to (140,90)
        // gives corner (25,15) and a 145 by 105 bitmap.
        int bitmapW = bottomRightPoint.getIntX() - bitmapX + additionalSize * 2;
        int bitmapH = bottomRightPoint.getIntY() - bitmapY + additionalSize * 2;

        float scale = imageScale;

        Log.d("Bitmap", "Bitmap create resultBitmap");
        Bitmap resultingImage = Bitmap.createBitmap(
                bitmapW, bitmapH,
                imageBitmapConfig());

        Bitmap spotImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());

        resultingImage.eraseColor(0);
        // The spot starts fully grey. The inverse CLEAR below leaves that grey only inside the
        // piece.
        spotImage.eraseColor(COLOR_PUZZLE);

        Canvas canvas = new Canvas(resultingImage);
        Canvas spotCanvas = new Canvas(spotImage);

        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Paint paintBM = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // The matrix is saved only around the source draw, so the path, already local, is drawn
        // without the image scale.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(-bitmapX, -bitmapY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(src, 0, 0, mBitmapPaint);

        answerPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.restore();

        canvas.drawPath(answerPath, paintBM);

        // The same CLEAR paint and inverse path cut both bitmaps to the identical shape.
        spotCanvas.drawPath(answerPath, paintBM);

        return new Pair<Bitmap, Bitmap>(spotImage, resultingImage);
    }


    /**
     * Works like puzzleImagesFrom, then shades both images. The piece gets a shade along its lower
     * inner edge and, on API levels above 17, a shadow of its outline. The spot gets a shade along
     * its upper inner edge and a faint white rim.
     */
    static public Pair<Bitmap, Bitmap> puzzle3DImagesFrom(
            Bitmap src,
            List<Point> path,
            Point topLeftPoint,
            Point bottomRightPoint,
            float pathScale,
            float imageScale) {

        int additionalSize = 15;
        int topLeftX = topLeftPoint.getIntX() - additionalSize;
        int topLeftY = topLeftPoint.getIntY() - additionalSize;
        Path answerPath = generatePathFrom(path, topLeftX, topLeftY, pathScale);

        int bitmapX = topLeftX;
        int bitmapY = topLeftY;
        int bitmapW = bottomRightPoint.getIntX() - bitmapX + additionalSize * 2;
        int bitmapH = bottomRightPoint.getIntY() - bitmapY + additionalSize * 2;

        float scale = imageScale;

        Log.d("Bitmap", "Bitmap create resultBitmap");
        Bitmap resultingImage = Bitmap.createBitmap(
                bitmapW, bitmapH,
                imageBitmapConfig());

        Bitmap spotImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());

        resultingImage.eraseColor(0);
        spotImage.eraseColor(COLOR_PUZZLE);

        Canvas canvas = new Canvas(resultingImage);
        Canvas spotCanvas = new Canvas(spotImage);

        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Paint paintBM = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Stroke width 0 means a hairline, and with the default FILL style it does not affect the
        // CLEAR fills.
        paintBM.setStrokeWidth(0);


        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(-bitmapX, -bitmapY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(src, 0, 0, mBitmapPaint);

        answerPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.restore();

        canvas.drawPath(answerPath, paintBM);

        spotCanvas.drawPath(answerPath, paintBM);


        // Normal winding from here on, so clipPath selects the inside of the piece rather than
        // everything around it.
        answerPath.setFillType(Path.FillType.WINDING);
        // draw shadow over 3D
        {

            Bitmap innerShade = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());

            innerShade.eraseColor(0);

            // Offset -25 moves the blurred shape up, so after clipping to the real path the
            // alpha-60 shade covers the lower inner band. The 15 px stroke enlarges the shape and
            // so narrows that band.
            Canvas innerShadowCanvas = drawInnerShadowOn(innerShade, answerPath, 0, -25, 15, 12, Color.argb(60, 0, 0, 0));

            // A transparent hairline stroke with a shadow layer draws only its shadow: blur radius
            // 5, offset 5 px left and 5 px down, black at alpha 165, drawn onto the shade bitmap
            // before it is copied.
            if (Build.VERSION.SDK_INT > 17) {
                Paint paint2 = new Paint();
                paint2.setStrokeWidth(0);
                paint2.setColor(Color.argb(0, 0, 0, 0));
                paint2.setStyle(Paint.Style.STROKE);
                paint2.setAntiAlias(true);
                float r = 5;
                float dx = -5;
                float dy = 5;
                paint2.setShadowLayer(r, dx, dy, Color.argb(165, 0, 0, 0));
                innerShadowCanvas.drawPath(answerPath, paint2);
            }

            // The shade colour covers everything outside the blurred shape, so clipping to the
            // piece keeps it off the transparent surround that CLEAR made.
            canvas.save();
            canvas.clipPath(answerPath);
            canvas.drawBitmap(innerShade, 0, 0, null);
            canvas.restore();
        }


        // draw piece shadow
        {
            Bitmap innerShadeForShape = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());

            innerShadeForShape.eraseColor(0);
            // Offset 30 moves the blurred shape down, so the alpha-90 shade lands on the top inner
            // band of the spot.
            drawInnerShadowOn(innerShadeForShape, answerPath, 0, 30, 5, 12, Color.argb(90, 0, 0, 0));

            spotCanvas.save();
            spotCanvas.clipPath(answerPath);
            spotCanvas.drawBitmap(innerShadeForShape, 0, 0, null);
            spotCanvas.restore();
        }


        // draw piece light edge
        paintBM.setColor(Color.argb(75, 255, 255, 255));
        paintBM.setStrokeWidth(4);
        // paintBM still carries CLEAR. Removing the xfermode makes the stroke blend white at alpha
        // 75 instead of erasing. The 4 px stroke is centred on the edge, so its outer half lies on
        // the grey-free surround.
        paintBM.setXfermode(null);
        paintBM.setStyle(Paint.Style.STROKE);
        spotCanvas.drawPath(answerPath, paintBM);

        return new Pair<Bitmap, Bitmap>(spotImage, resultingImage);
    }







    /**
     * Produces the same spot-and-piece pair and spot shading as puzzle3DImagesFrom, but the piece
     * gets no shading. Instead its edge is traced with a dashed line whose colours and sizes come
     * from the context's resources.
     */
    static public Pair<Bitmap, Bitmap> puzzleCreatorImagesFrom(
            Bitmap src,
            List<Point> path,
            Point topLeftPoint,
            Point bottomRightPoint,
            float pathScale,
            float imageScale,
            Context context
    ) {

        int additionalSize = 15;
        int topLeftX = topLeftPoint.getIntX() - additionalSize;
        int topLeftY = topLeftPoint.getIntY() - additionalSize;
        Path answerPath = generatePathFrom(path, topLeftX, topLeftY, pathScale);

        int bitmapX = topLeftX;
        int bitmapY = topLeftY;
        int bitmapW = bottomRightPoint.getIntX() - bitmapX + additionalSize * 2;
        int bitmapH = bottomRightPoint.getIntY() - bitmapY + additionalSize * 2;

        float scale = imageScale;

        Log.d("Bitmap", "Bitmap create resultBitmap");
        Bitmap resultingImage = Bitmap.createBitmap(
                bitmapW, bitmapH,
                imageBitmapConfig());

        Bitmap spotImage = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());

        resultingImage.eraseColor(0);
        spotImage.eraseColor(COLOR_PUZZLE);

        Canvas canvas = new Canvas(resultingImage);
        Canvas spotCanvas = new Canvas(spotImage);

        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Paint paintBM = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintBM.setStrokeWidth(0);


        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(-bitmapX, -bitmapY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(src, 0, 0, mBitmapPaint);

        answerPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.restore();

        final Paint fgPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.DITHER_FLAG);
        final Paint fgShadowPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.DITHER_FLAG);

        fgPaintSel.setColor(context.getResources().getColor(R.color.dash_color));
        fgShadowPaintSel.setColor(context.getResources().getColor(R.color.dash_shadow_color));

        fgPaintSel.setStyle(Paint.Style.STROKE);
        fgShadowPaintSel.setStyle(Paint.Style.STROKE);

        final float dashGap = context.getResources().getDimension(R.dimen.dash_gap);
        final float dashLength = context.getResources().getDimension(R.dimen.dash_length);
        final float dashWidth = context.getResources().getDimension(R.dimen.dash_width_thik);
        final float dashWidthShadow = context.getResources().getDimension(R.dimen.dash_width_shadow_thik);

        // Both paints share one dash pattern with phase 0, so the wider shadow dashes sit exactly
        // under the main dashes.
        fgPaintSel.setPathEffect(new DashPathEffect(new float[]{dashLength,
                dashGap}, 0));
        fgShadowPaintSel.setPathEffect(new DashPathEffect(new float[]{dashLength,
                dashGap}, 0));
        fgPaintSel.setStrokeWidth(dashWidth);
        fgShadowPaintSel.setStrokeWidth(dashWidthShadow);


        // The steps run in order: the CLEAR pass needs the inverse fill to erase the outside, then
        // normal winding is restored for the strokes, and the shadow stroke goes down before the
        // dash so the dash is on top.
        canvas.drawPath(answerPath, paintBM);
        answerPath.setFillType(Path.FillType.WINDING);
        canvas.drawPath(answerPath, fgShadowPaintSel);
        canvas.drawPath(answerPath, fgPaintSel);

        // The spot is cut after the strokes and has no dashes. The inverse fill is set only for
        // this cut and reset so the clip below selects the inside.
        answerPath.setFillType(Path.FillType.INVERSE_WINDING);
        spotCanvas.drawPath(answerPath, paintBM);
        answerPath.setFillType(Path.FillType.WINDING);


        // draw piece shadow
        {
            Bitmap innerShadeForShape = Bitmap.createBitmap(bitmapW, bitmapH, imageBitmapConfig());

            innerShadeForShape.eraseColor(0);
            drawInnerShadowOn(innerShadeForShape, answerPath, 0, 30, 5, 12, Color.argb(90, 0, 0, 0));

            spotCanvas.save();
            spotCanvas.clipPath(answerPath);
            spotCanvas.drawBitmap(innerShadeForShape, 0, 0, null);
            spotCanvas.restore();
        }


        // draw piece light edge
        paintBM.setColor(Color.argb(75, 255, 255, 255));
        paintBM.setStrokeWidth(4);
        paintBM.setXfermode(null);
        paintBM.setStyle(Paint.Style.STROKE);
        spotCanvas.drawPath(answerPath, paintBM);

        return new Pair<Bitmap, Bitmap>(spotImage, resultingImage);
    }


    /**
     * Builds only the piece image of puzzleCreatorImagesFrom: the same padded size, the cut-out
     * source and the dashed outline over it, with no spot bitmap.
     */
    static public Bitmap soundboardCreatorImagesFrom(
            Bitmap src,
            List<Point> path,
            Point topLeftPoint,
            Point bottomRightPoint,
            float pathScale,
            float imageScale,
            Context context
    ) {

        int additionalSize = 15;
        int topLeftX = topLeftPoint.getIntX() - additionalSize;
        int topLeftY = topLeftPoint.getIntY() - additionalSize;
        Path answerPath = generatePathFrom(path, topLeftX, topLeftY, pathScale);

        int bitmapX = topLeftX;
        int bitmapY = topLeftY;
        int bitmapW = bottomRightPoint.getIntX() - bitmapX + additionalSize * 2;
        int bitmapH = bottomRightPoint.getIntY() - bitmapY + additionalSize * 2;

        float scale = imageScale;

        Log.d("Bitmap", "Bitmap create resultBitmap");
        Bitmap resultingImage = Bitmap.createBitmap(
                bitmapW, bitmapH,
                imageBitmapConfig());

        resultingImage.eraseColor(0);

        Canvas canvas = new Canvas(resultingImage);
        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Paint paintBM = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paintBM.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintBM.setStrokeWidth(0);


        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(-bitmapX, -bitmapY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(src, 0, 0, mBitmapPaint);

        answerPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.restore();

        final Paint fgPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        final Paint fgShadowPaintSel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        fgPaintSel.setColor(context.getResources().getColor(R.color.dash_color));
        fgShadowPaintSel.setColor(context.getResources().getColor(R.color.dash_shadow_color));

        fgPaintSel.setStyle(Paint.Style.STROKE);
        fgShadowPaintSel.setStyle(Paint.Style.STROKE);

        final float dashGap = context.getResources().getDimension(R.dimen.dash_gap);
        final float dashLength = context.getResources().getDimension(R.dimen.dash_length);
        final float dashWidth = context.getResources().getDimension(R.dimen.dash_width_thik);
        final float dashWidthShadow = context.getResources().getDimension(R.dimen.dash_width_shadow_thik);

        fgPaintSel.setPathEffect(new DashPathEffect(new float[]{dashLength,
                dashGap}, 0));
        fgShadowPaintSel.setPathEffect(new DashPathEffect(new float[]{dashLength,
                dashGap}, 0));
        fgPaintSel.setStrokeWidth(dashWidth);
        fgShadowPaintSel.setStrokeWidth(dashWidthShadow);


        // The inverse CLEAR removes the outside first, then the dash shadow and the dash are
        // stroked over the piece edge in that order.
        canvas.drawPath(answerPath, paintBM);
        answerPath.setFillType(Path.FillType.WINDING);
        canvas.drawPath(answerPath, fgShadowPaintSel);
        canvas.drawPath(answerPath, fgPaintSel);

        return resultingImage;
    }

}
