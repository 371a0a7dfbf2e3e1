/*
 * Holds two rating values and two counts, each split into male and female, set once through the
 * constructor and printed by toString.
 */
package com.sf.sp.entities;

public class Rating {
	
	public int ratingMale;
	public int ratingFemale;
	
	public int ratingMaleCount;
	public int ratingFemaleCount;

	public Rating(int ratingMale, int ratingFemale, int ratingMaleCount, int ratingFemaleCount) {
		this.ratingMale = ratingMale;
		this.ratingFemale = ratingFemale;
		this.ratingMaleCount = ratingMaleCount;
		this.ratingFemaleCount = ratingFemaleCount;
	}
	
	@Override
	public String toString() {
		// Prints the four values in constructor order, for example Rating [4,3,10,7].
		return "Rating [" + ratingMale + "," + ratingFemale + "," + ratingMaleCount + "," + ratingFemaleCount + "]";
	}

}
