/*
 * Describes a coupon in one of two shapes, chosen by constructor: a listing entry with image,
 * index, product and face value, or a held coupon with a used flag and redeem code. Fields the
 * chosen constructor skips keep Java defaults.
 */
package com.android.dk.yingerjian.bean;

public class Coupon {
	private String couponName;// 优惠券名称
	private String couponImg;// 优惠券图片
	private int index;
	private String product;
	private String denomination;// 面值
	private String taobaoUrl;// 淘宝链接
	private boolean isUsed;
	private String redeemCode;// 兑换码

	/**
	 * Listing shape: isUsed stays false and redeemCode stays null.
	 */
	public Coupon(String couponName, String couponImg, int index, String product, String denomination, String taobaoUrl) {
		this.couponName = couponName;
		this.couponImg = couponImg;
		this.index = index;
		this.product = product;
		this.denomination = denomination;
		this.taobaoUrl = taobaoUrl;
	}

	/**
	 * Held shape: couponImg and product stay null and index stays 0, so callers must not rely on
	 * them for coupons built here.
	 */
	public Coupon(String couponName, boolean isUsed, String redeemCode, String denomination, String taobaoUrl) {
		this.couponName = couponName;
		this.isUsed = isUsed;
		this.redeemCode = redeemCode;
		this.taobaoUrl = taobaoUrl;
		this.denomination = denomination;
	}

	public String getCouponImg() {
		return couponImg;
	}

	public String getCouponName() {
		return couponName;
	}

	public String getDenomination() {
		return denomination;
	}

	public int getIndex() {
		return index;
	}

	public String getProduct() {
		return product;
	}

	public String getRedeemCode() {
		return redeemCode;
	}

	public String getTaobaoUrl() {
		return taobaoUrl;
	}

	public boolean isUsed() {
		return isUsed;
	}

	public void setCouponImg(String couponImg) {
		this.couponImg = couponImg;
	}

	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}

	public void setDenomination(String denomination) {
		this.denomination = denomination;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setRedeemCode(String redeemCode) {
		this.redeemCode = redeemCode;
	}

	public void setTaobaoUrl(String taobaoUrl) {
		this.taobaoUrl = taobaoUrl;
	}

	/**
	 * The boolean accessor pair is isUsed() and setUsed(), not getIsUsed().
	 */
	public void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

}
