/*
 * Input for one slice before Pie filters and scales it.
 */
package com.pelsavio.parentalcontrol.utils.pie;

public class RawPieItem {
    public int Count;
    public double Percentage;
    public int Color;
    public String name;
}
