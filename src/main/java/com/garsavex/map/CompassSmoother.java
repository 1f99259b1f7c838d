package com.garsavex.map;

/**
 * Smooths compass readings: the mean direction of the last readings, taken on the circle so that
 * readings around ±180° average to about 180° rather than 0°.
 */
public class CompassSmoother {

	private static final int READING_COUNT = 10;

	private final double[] mSines = new double[READING_COUNT];
	private final double[] mCosines = new double[READING_COUNT];
	private int mCount;
	private int mNext;

	/**
	 * Adds the reading in degrees and gives the mean of the last readings, -180..180.
	 */
	public double average(float degrees) {
		mSines[mNext] = Math.sin(Math.toRadians(degrees));
		mCosines[mNext] = Math.cos(Math.toRadians(degrees));
		mNext = (mNext + 1) % READING_COUNT;
		mCount = Math.min(mCount + 1, READING_COUNT);
		double sines = 0;
		double cosines = 0;
		for (int i = 0; i < mCount; i++) {
			sines += mSines[i];
			cosines += mCosines[i];
		}
		return Math.toDegrees(Math.atan2(sines, cosines));
	}
}
