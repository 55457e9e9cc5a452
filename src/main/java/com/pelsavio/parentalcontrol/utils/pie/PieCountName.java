/*
 * Holds a name with its count and percentage; PieInfoComparator orders these by percentage.
 */
package com.pelsavio.parentalcontrol.utils.pie;

public class PieCountName {
	public int count;
	public String name;
	public double percentage;

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public double getPercentage() {
		return percentage;
	}
}
