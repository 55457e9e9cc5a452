/*
 * Holds the pie's items and its bounding oval, and maps a touch point to the item whose angular
 * span contains it. ClockPieChart sets the oval on every draw through setOutlineRect, and onClick
 * needs that oval, so onClick only works after the first draw. Angles run clockwise from 3
 * o'clock, as Canvas.drawArc uses them.
 */
package com.pelsavio.parentalcontrol.utils.pie;

import android.graphics.Point;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class ClockPie {

    private List<PieItem> _items = new ArrayList<PieItem>(0);

    private RectF _oval;

    public ClockPie(List<PieItem> items) {
        _items = items;
    }

    public void setOutlineRect(float left, float top, float right, float bottom) {
        _oval = new RectF(left, top, right, bottom);
    }

    public List<PieItem> getPieItems() {
        return _items;
    }

    public RectF getOval() {
        return _oval;
    }

    /**
     * Converts the point to an angle by quadrant, then returns the first item covering it, or null
     * if none does. The point is measured against r on both axes, so it is taken relative to the
     * oval's top-left corner.
     */
    public PieItem onClick(Point point) {
        PieItem clickedPieItem = null;

        final float r = (_oval.right - _oval.left) / 2;
        final int quadrant = getQuadrant(point, r);

        double degree = 0;

        switch (quadrant) {
            case 1:
                // Screen y grows downward, so quadrant 1 is the lower right, and this arctangent
                // gives 0 to 90 degrees clockwise from 3 o'clock; each later case adds 90 for the
                // next quadrant clockwise.
                degree = Math.atan((point.y - r) / (point.x - r)) * 180 / Math.PI;
                break;
            case 2:
                degree = 90 + (Math.atan((r - point.x) / (point.y - r)) * 180 / Math.PI);
                break;
            case 3:
                degree = 180 + (Math.atan((r - point.y) / (r - point.x)) * 180 / Math.PI);
                break;
            case 4:
                degree = 270 + (Math.atan((point.x - r) / (r - point.y)) * 180 / Math.PI);
                break;
        }

        for (int i = 0; i < _items.size(); i++) {
            PieItem pieItem = _items.get(i);
            // The first item whose sweep covers the offset wins, so the items must be ordered by
            // start angle. The offset is taken clockwise in [0, 360), so a start shifted below 0
            // still covers the angles just under 360.
            double f = ((degree - pieItem.StartAngle) % 360 + 360) % 360;
            if (f <= pieItem.Sweep) {
                clickedPieItem = pieItem;
                break;
            }
        }
        // Null when no item's span reaches the angle, for example when the sweeps do not add up to
        // 360.
        return clickedPieItem;
    }

    /**
     * Quadrants are counted clockwise on screen from the lower right; a point exactly on x == r
     * counts as 2 or 3, and one on y == r counts as 4 or 3.
     */
    private int getQuadrant(Point point, float r) {
        if (point.x > r) {
            return point.y > r ? 1 : 4;
        } else {
            return point.y > r ? 2 : 3;
        }
    }
}
