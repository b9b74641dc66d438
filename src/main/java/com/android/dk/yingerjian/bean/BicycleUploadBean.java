/*
 * Holds one ride summary as plain strings for upload: totals for mileage, calories, circles and
 * duration, start and end times, device type, and averages, maxima and minima of speed, heart and
 * cadence. Nothing is parsed or checked, so any string, including null, passes through unchanged.
 * Callers either use the eleven-argument constructor and add the rest with setters, or start from
 * the empty constructor and set every field.
 */
package com.android.dk.yingerjian.bean;

public class BicycleUploadBean {
	private String avgCadence;
	private String avgHeart;
	private String avgSpeed;
	/**
	 * complete is reachable only through its getter and setter; no constructor assigns it.
	 */
	private String complete;
	private String deviceType;
	private String endTime;
	/**
	 * The max and min fields are never set by a constructor, so they stay null until their setters
	 * run.
	 */
	private String maxCadence;
	private String maxHeart;
	private String maxSpeed;
	private String minCadence;
	private String minHeart;

	private String minSpeed;
	private String modelId;

	private String startTime;
	private String sumCalorie;
	private String sumCircle;
	private String sumDuration;
	private String sumMileage;

	/**
	 * Leaves every field null, for callers that fill everything through setters.
	 */
	public BicycleUploadBean() {
	}

	/**
	 * Argument order differs from field order: deviceType comes before avgSpeed, avgHeart and
	 * avgCadence, in that order, so swapping two string arguments compiles but stores values in
	 * the wrong fields. complete and every max and min field stay null.
	 */
	public BicycleUploadBean(String modelId, String sumMileage, String sumCalorie, String sumCircle, String sumDuration, String startTime, String endTime,
			String deviceType, String avgSpeed, String avgHeart, String avgCadence) {
		this.modelId = modelId;
		this.sumMileage = sumMileage;
		this.sumCalorie = sumCalorie;
		this.sumCircle = sumCircle;
		this.sumDuration = sumDuration;
		this.startTime = startTime;
		this.endTime = endTime;
		this.deviceType = deviceType;
		this.avgHeart = avgHeart;
		this.avgCadence = avgCadence;
		this.avgSpeed = avgSpeed;
	}

	public String getAvgCadence() {
		return this.avgCadence;
	}

	public String getAvgHeart() {
		return this.avgHeart;
	}

	public String getAvgSpeed() {
		return this.avgSpeed;
	}

	public String getComplete() {
		return this.complete;
	}

	public String getDeviceType() {
		return this.deviceType;
	}

	public String getEndTime() {
		return this.endTime;
	}

	public String getMaxCadence() {
		return this.maxCadence;
	}

	public String getMaxHeart() {
		return this.maxHeart;
	}

	public String getMaxSpeed() {
		return this.maxSpeed;
	}

	public String getMinCadence() {
		return this.minCadence;
	}

	public String getMinHeart() {
		return this.minHeart;
	}

	public String getMinSpeed() {
		return this.minSpeed;
	}

	public String getModelId() {
		return this.modelId;
	}

	public String getStartTime() {
		return this.startTime;
	}

	public String getSumCalorie() {
		return this.sumCalorie;
	}

	public String getSumCircle() {
		return this.sumCircle;
	}

	public String getSumDuration() {
		return this.sumDuration;
	}

	public String getSumMileage() {
		return this.sumMileage;
	}

	public void setAvgCadence(String avgCadence) {
		this.avgCadence = avgCadence;
	}

	public void setAvgHeart(String avgHeart) {
		this.avgHeart = avgHeart;
	}

	public void setAvgSpeed(String avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public void setComplete(String complete) {
		this.complete = complete;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setMaxCadence(String maxCadence) {
		this.maxCadence = maxCadence;
	}

	public void setMaxHeart(String maxHeart) {
		this.maxHeart = maxHeart;
	}

	public void setMaxSpeed(String maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setMinCadence(String minCadence) {
		this.minCadence = minCadence;
	}

	public void setMinHeart(String minHeart) {
		this.minHeart = minHeart;
	}

	public void setMinSpeed(String minSpeed) {
		this.minSpeed = minSpeed;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setSumCalorie(String sumCalorie) {
		this.sumCalorie = sumCalorie;
	}

	public void setSumCircle(String sumCircle) {
		this.sumCircle = sumCircle;
	}

	public void setSumDuration(String sumDuration) {
		this.sumDuration = sumDuration;
	}

	public void setSumMileage(String sumMileage) {
		this.sumMileage = sumMileage;
	}
}
