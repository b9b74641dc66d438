/*
 * Carries one cached sport-data row between SportDataCache and its callers: the data text, device
 * and sensor type, start time, upload flag and row id. SportDataCache reads and writes every field
 * except detailUrl and type, which only their own setters fill.
 */
package com.android.dk.yingerjian.bean;

//运动数据缓存
public class SportCacheDataEntity {
	private String data_cache;
	private String detailUrl;
	private String device_type;
	private String sensor_type;
	private String start_time;
	private String type;
	/**
	 * 0 marks a row the SportDataCache queries return; updateSportFlag sets it to 1.
	 */
	private int upload_flag;
	private long _id;

	public String getData_cache() {
		return this.data_cache;
	}

	public String getDetailUrl() {
		return this.detailUrl;
	}

	public String getDevice_type() {
		return this.device_type;
	}

	public String getSensor_type() {
		return this.sensor_type;
	}

	public String getStart_time() {
		return this.start_time;
	}

	public String getType() {
		return this.type;
	}

	public int getUpload_flag() {
		return this.upload_flag;
	}

	public long get_id() {
		return this._id;
	}

	public void setData_cache(String data_cache) {
		this.data_cache = data_cache;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}

	public void setSensor_type(String sensor_type) {
		this.sensor_type = sensor_type;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpload_flag(int upload_flag) {
		this.upload_flag = upload_flag;
	}

	public void set_id(long _id) {
		this._id = _id;
	}
}
