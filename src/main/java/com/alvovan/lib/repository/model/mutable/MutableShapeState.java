/*
 * Touch and hit-test state for an editable shape: it builds an unscaled and a scaled region from
 * the shape's points, and when a touch ends it copies the current drag offset into the shape's
 * translation. getShape casts to MutableShape, so the shape passed to the constructor must be one.
 */
package com.alvovan.lib.repository.model.mutable;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Region;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

import java.util.List;

public class MutableShapeState extends ShapeState {

    protected Region mOriginalRegion;

    public MutableShapeState(Shape shape) {
        super(shape);
        // Starts with a zero offset, so endTouch has a transform to copy.
        mCurrentTransform = new float[] { 0.f, 0.f };
    }

    public void setPoints(List<Point> resultPoints) {
        getShape().setPoints(resultPoints);
    }

    /**
     * Both regions are the outline path intersected with a 10000 by 10000 box at the origin;
     * mOriginalRegion uses scale 1 and mRegion the given scale.
     */
    public void generateRegionsWithScale(float scale) {
        getTopLeftPoint().setType(-1);
        getBottomRightPoint().setType(-1);
        GraphicsHelper.calculatePointsFrom(getPoints(), getTopLeftPoint(), getBottomRightPoint(), scale);

        Path p = GraphicsHelper.generatePathFrom(getPoints(), 0, 0, 1.0f);
        mOriginalRegion = new Region();
        mOriginalRegion.setPath(p, new Region(0, 0, 10000, 10000));

        Path p2 = GraphicsHelper.generatePathFrom(getPoints(), 0, 0, scale);

        mRegion = new Region();
        mRegion.setPath(p2, new Region(0, 0, 10000, 10000));
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(!(o instanceof MutableShapeState)) {
            result = false;
        } else {
            MutableShapeState obj = (MutableShapeState) o;
            result = obj.getShape().equals(getShape());
        }
        return result;
    }

    @Override
    public boolean endTouch(boolean turnBack, Context context) {
        boolean result = false;
        // Returns true whenever a current offset exists, after writing it as the shape's
        // translation.
        if(mCurrentTransform != null) {
            MutableShape shape = getShape();
            shape.setTranslate(mCurrentTransform[0], mCurrentTransform[1]);
            result = true;
        }
        return result;

    }

    @Override
    public MutableShape getShape() {
        return (MutableShape)  super.getShape();
    }

    public Point getTopRightPoint() {
        // The polygon point nearest to the right edge's x and the top edge's y.
        return mPolygon.nearestPointTo(getBottomRightPoint().getX(), getTopLeftPoint().getY());
    }

    public boolean hasAudio() {
        return getShape().hasAudio();
    }
}
