/*
 * One drawn slice: angles in degrees clockwise from three o'clock, color, label text and label
 * point.
 */
package com.pelsavio.parentalcontrol.utils.pie;

import android.graphics.Point;

public class PieItem {
    public float StartAngle;
    public float Sweep;
    public float centerAngle;
    public float endAngle;
    public int Color;
    public String Text;
    public String name;
    public Point TextLocation;
}
