/*
 * Holds one row of a ranking list, built by one of four constructors for different row shapes: a
 * mileage row with sumMileage, a time row with spendTime with or without id and location, and a
 * row dated by createTime without a number. Every constructor calls length() on image, so a null
 * image throws NullPointerException, while an empty one is stored as empty. Fields a constructor
 * skips keep null, 0 or false.
 */
package com.android.dk.yingerjian.bean;

//骑行排名数据
public class Ranks {
	private String _id;
	private String imageUrl;
	private String nickName;
	private long number;
	private String province;
	private String city;
	private String spendTime;
	private double sumMileage;
	/**
	 * like is text kept apart from the isLike flag; each has a setLike overload, told apart only
	 * by argument type.
	 */
	private String like;

	private String createTime;
	private String instruction;
	private boolean isLike;

	public Ranks() {

	}

	/**
	 * Mileage variant: sumMileage is a double and spendTime stays null.
	 */
	public Ranks(String id, long number, String image, String province, String city, String nickName, double sumMileage, String like, boolean isLike, String instruction) {

		this._id = id;
		if (image.length() <= 0) image = "";
		this.imageUrl = image;
		this.number = number;
		this.province = province;
		this.city = city;
		this.nickName = nickName;
		this.sumMileage = sumMileage;
		this.like = like;
		this.isLike = isLike;
		this.instruction = instruction;
	}

	/**
	 * Short variant with no id, location, like data or instruction, so get_id returns null.
	 */
	public Ranks(long number, String image, String nickName, String spendTime) {
		if (image.length() <= 0) image = "";
		this.imageUrl = image;
		this.number = number;
		this.nickName = nickName;
		this.spendTime = spendTime;
	}

	public Ranks(String id, long number, String image, String province, String city, String nickName, String spendTime, String like, boolean isLike, String instruction) {
		this._id = id;
		if (image.length() <= 0) image = "";
		this.imageUrl = image;
		this.number = number;
		this.province = province;
		this.city = city;
		this.nickName = nickName;
		this.spendTime = spendTime;
		this.like = like;
		this.isLike = isLike;
		this.instruction = instruction;
	}

	/**
	 * number stays 0 for rows built here.
	 */
	public Ranks(String id, String image, String province, String city, String nickName, String createTime) {
		this._id = id;
		if (image.length() <= 0) image = "";
		this.imageUrl = image;
		this.province = province;
		this.city = city;
		this.nickName = nickName;
		this.createTime = createTime;
	}

	public String getCity() {
		return this.city;
	}

	public String getCreateTime() {
		return this.createTime;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public String getInstruction() {
		return this.instruction;
	}

	public String getLike() {
		return this.like;
	}

	public boolean isLike() {
		return this.isLike;
	}

	public String getNickName() {
		return this.nickName;
	}

	public long getNumber() {
		return this.number;
	}

	public String getProvince() {
		return this.province;
	}

	public String getSpendTime() {
		return this.spendTime;
	}

	public double getSumMileage() {
		return this.sumMileage;
	}

	public String get_id() {
		return this._id;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public void setLike(String like) {
		this.like = like;
	}

	/**
	 * setLike(boolean) writes isLike while setLike(String) writes like; passing a Boolean object
	 * picks this overload through unboxing.
	 */
	public void setLike(boolean isLike) {
		this.isLike = isLike;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setSpendTime(String spendTime) {
		this.spendTime = spendTime;
	}

	public void setSumMileage(double sumMileage) {
		this.sumMileage = sumMileage;
	}

	public void set_id(String id) {
		this._id = id;
	}

}
