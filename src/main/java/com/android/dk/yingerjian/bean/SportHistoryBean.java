/*
 * Holds string keys for ride-history fields, each constant equal to its own name. Most match
 * BicycleUploadBean field names; accountId and day have no counterpart there.
 */
package com.android.dk.yingerjian.bean;

public class SportHistoryBean {
	public final static String accountId = "accountId";
	public final static String avgCadence = "avgCadence";
	public final static String avgSpeed = "avgSpeed";
	public final static String day = "day";
	public final static String deviceType = "deviceType";
	public final static String endTime = "endTime";
	public final static String startTime = "startTime";
	public final static String sumCalorie = "sumCalorie";
	public final static String sumCircle = "sumCircle";
	public final static String sumDuration = "sumDuration";
	public final static String sumMileage = "sumMileage";
}
