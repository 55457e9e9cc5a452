/*
 * Turns raw counts into pie slices, each with a start and sweep angle in degrees, and then places
 * a label point for each slice. It can also map a tapped point back to a slice. The constructor
 * builds the slices once. setOutlineRect must run before getTextLocation or onClick, because both
 * read _oval. Angles follow the canvas convention: zero is at three o'clock and angles grow
 * clockwise, which is what drawArc expects.
 */
package com.pelsavio.parentalcontrol.utils.pie;

import android.graphics.Point;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Pie {
    /** the item collection in this pie chart */
    private List<PieItem> _items = new ArrayList<PieItem>(0);
    private RectF _oval;
    /**
     * Any slice whose full sweep in degrees falls below this is merged into one trailing combined
     * slice.
     */
    private float threshold = 0f;
    private int showNum = 0;

    // used to generate Pie
    public Pie(List<RawPieItem> raw) {
        int total = 0;
        Iterator<RawPieItem> iter = raw.iterator();
        while (iter.hasNext()) {
            RawPieItem item = iter.next();
            // Removes items at or below half a percent from the caller's own list, so the argument
            // is changed; total sums only the counts that remain.
            if (item.Percentage <= 0.5) {
                iter.remove();
            } else {
				total += item.Count;
            }
        }
        float currentAngle = 0f;
        PieItem otherItem = null;
        double others = 0;
        int otherCount = 0;

        for (int i = 0; i < raw.size(); i++) {
            RawPieItem rawItem = raw.get(i);
            float sweep = getSweep(rawItem.Count, total);
            if (sweep < threshold) {
                if (otherItem == null) {
                    otherItem = new PieItem();
                    otherItem.Color = rawItem.Color;
                    otherItem.Sweep = 0;
                    // The combined slice keeps the color and name of the first item merged into
                    // it.
                    otherItem.name = rawItem.name;
                }
                others += rawItem.Percentage;
                otherCount += rawItem.Count;
            } else {
                PieItem item = new PieItem();
                item.Color = rawItem.Color;
                item.StartAngle = currentAngle;
                item.name = rawItem.name;
                // The drawn sweep is 0.8 degrees short of the share so that neighbouring wedges
                // leave a gap, while currentAngle still advances by the full share; e.g. counts 30
                // and 10 give shares 270 and 90, drawn as 269.2 and 89.2 and starting at 0 and
                // 270.
                item.Sweep = getSweep(rawItem.Count, total) - 0.8f;
                item.Text = getText(rawItem.Percentage);
				if (rawItem.Percentage > 0) {
					showNum++;
				}
                _items.add(item);
                currentAngle += getSweep(rawItem.Count, total);
            }
        }
        // The combined slice comes last, starts where the separate slices end, and is not
        // shortened by 0.8 degrees.
        if (otherItem != null) {
            otherItem.StartAngle = currentAngle;
            otherItem.Text = getText(others);
			if (others > 0) {
				showNum++;
			}
            otherItem.Sweep = getSweep(otherCount, total);
            _items.add(otherItem);
        }
    }

    // util method for generating Pie Item
    private float getSweep(int count, int total) {
        // Share of the circle in degrees, e.g. 25 of 100 gives 90; the division is in float, so a
        // zero total yields NaN or infinity instead of throwing.
        float angle = 360f * ((float) count / (float) total);
        return angle;
    }

    /**
     * set the outline rect for the pie chart, we also need to adjust the
     * location for each item
     */
    public void setOutlineRect(float left, float top, float right, float bottom) {
        _oval = new RectF(left, top, right, bottom);

        // set each pie item's text location
        for (int i = 0; i < _items.size(); i++) {
            PieItem item = _items.get(i);
            // The radius comes from the width alone, so a non-square rect still uses half its
            // width.
            float radius = (right - left) / 2;

            float angle = item.StartAngle + item.Sweep / 2;
            item.TextLocation = getTextLocation(radius, angle, item.Sweep);
        }
    }

    private Point getTextLocation(float radius, float angle, float sweep) {
        Point p = new Point(0, 0);
        // Each branch measures the angle inside its quadrant, which works out to the cos and sin
        // of the full angle. With a zero offset the point is the centre plus two thirds of the
        // radius along the bisector; e.g. radius 150 at 45 degrees, with the oval at 0,0,
        // truncates to (220, 220).
        if (angle < 90f) {
            double goodAngle = (angle + getTextOffsetAngle() * sweep) * Math.PI / 180d;

            p.x = (int) (_oval.left + radius + getTextRadius(radius)
                    * Math.cos(goodAngle));
            p.y = (int) (_oval.top + radius + getTextRadius(radius)
                    * Math.sin(goodAngle));
        } else if (angle >= 90 && angle < 180) {
            double good = (angle - getTextOffsetAngle() * sweep - 90) * Math.PI
                    / 180;
            p.x = (int) (_oval.left + radius - getTextRadius(radius)
                    * Math.sin(good));
            p.y = (int) (_oval.top + radius + getTextRadius(radius)
                    * Math.cos(good));
        } else if (angle >= 180 && angle < 270) {
            double good = (angle - getTextOffsetAngle() * sweep - 180) * Math.PI
                    / 180;
            p.x = (int) (_oval.left + radius - getTextRadius(radius)
                    * Math.cos(good));
            p.y = (int) (_oval.top + radius - getTextRadius(radius)
                    * Math.sin(good));
        } else {
            double good = (angle + getTextOffsetAngle() * sweep - 270) * Math.PI
                    / 180;
            p.x = (int) (_oval.left + radius + getTextRadius(radius)
                    * Math.sin(good));
            p.y = (int) (_oval.top + radius - getTextRadius(radius)
                    * Math.cos(good));
        }

        return p;
    }

    public String getText(double pre) {
        // Two decimals plus a percent sign in the default locale, e.g. 12.5 becomes 12.50%.
        return String.format("%.2f%%", pre);
    }

    /**
     * get the radius of text inside the pie
     * 
     * @param radius
     *            radius of the pie chart
     * @return the radius of text inside the pie
     */
    private float getTextRadius(float radius) {
        return radius * 2 / 3;
    }

    /**
     * get the angle of text offset from sweep center
     * 
     * @return the angle of text offset from sweep center
     */
    private float getTextOffsetAngle() {
        return 0f;
    }

    public List<PieItem> getPieItems() {
        return _items;
    }

    public RectF getOval() {
        return _oval;
    }

    public int returnShowNum() {
		return showNum;
	}

    /**
     * The centre is taken as (radius, radius), so the point must be in the oval's own coordinates.
     * The point is turned into a clockwise angle, and the method returns the first slice whose end
     * lies at or past it, or null.
     */
    public PieItem onClick(Point point) {
        double angle = 0;
        float radius = (_oval.right - _oval.left) / 2;
        switch (getQuadrant(point, radius)) {
            case 1:
                angle = Math.atan((point.y - radius)
                        / (point.x - radius)) * 180d / Math.PI;
                break;
            case 2:
                angle = 90d + Math.atan((radius - point.x)
                        / (point.y - radius)) * 180d / Math.PI;
                break;
            case 3:
                angle = 180d + Math.atan((radius - point.y)
                        / (radius - point.x)) * 180d / Math.PI;
                break;
            case 4:
                angle = 270d + Math.atan((point.x - radius)
                        / (radius - point.y)) * 180d / Math.PI;
            default:
                break;
        }

        for (int i = 0; i < _items.size(); i++) {
            PieItem item = _items.get(i);
            // Only the upper bound is tested, so the ascending start order of _items is what picks
            // the right slice.
            if (angle - item.StartAngle <= item.Sweep) {
                return item;
            }
        }
        return null;
    }

    private int getQuadrant(Point p, float radius) {
        // Quadrants are numbered clockwise on screen from the lower right, with y growing
        // downward; a point exactly on a centre line falls into the left or upper case.
        if (p.x > radius) { // 1st and 4th
            if (p.y > radius) {
                return 1;
            } else {
                return 4;
            }
        } else { // 3rd and 2nd
            if (p.y > radius) {
                return 2;
            } else {
                return 3;
            }
        }
    }
}
