/*
 * Sorts PieCountName entries by percentage, largest first, by comparing the second argument's
 * boxed value against the first's.
 */
package com.pelsavio.parentalcontrol.utils.pie;

import java.util.Comparator;

public class PieInfoComparator implements Comparator<PieCountName> {
	public int compare(PieCountName object1, PieCountName object2) {
		double count1 = object1.getPercentage();
		double count2 = object2.getPercentage();
		Double d1 = new Double(count2);
		return d1.compareTo(new Double(count1));

	}
}
