/*
 * Describes one shop product for listing: title, image and detail links, search keyword, shop name
 * and city, and prices kept as strings with no parsing. Three Boolean flags mark coupon, discount
 * and free shipping; the only constructor sets them to false, so a fresh bean never returns null
 * from their getters. productId and releaseTime are filled only through setters.
 */
package com.android.dk.yingerjian.bean;

public class MallBean {
	/**
	 * Boxed Boolean, so a setter given null makes the getter return null, and unboxing that result
	 * would throw NullPointerException.
	 */
	private Boolean isCoupon;// 是否优惠券
	private Boolean isDIscount;// 是否折扣
	private Boolean isFreeShipping;// 是否免邮

	private String detailUrl;
	private String keyword;
	private String originalPrice;
	private String price;

	/**
	 * Stays 0 until setProductId is called, as the constructor never assigns it.
	 */
	private long productId;
	private String productImageUrl;
	private String releaseTime;
	private String shopCity;
	private String shopName;
	private String title;

	/**
	 * The eight string arguments are positional; originalPrice comes before price and shopCity is
	 * last, so a swapped pair compiles silently.
	 */
	public MallBean(String title, String productImageUrl, String detailUrl, String keyword, String shopName, String originalPrice, String price, String shopCity) {
		isFreeShipping = false;
		isDIscount = false;
		isCoupon = false;
		this.title = title;
		this.productImageUrl = productImageUrl;
		this.detailUrl = detailUrl;
		this.keyword = keyword;
		this.shopName = shopName;
		this.originalPrice = originalPrice;
		this.price = price;
		this.shopCity = shopCity;
	}

	public Boolean getCoupon() {
		return isCoupon;
	}

	public Boolean getDIscount() {
		return isDIscount;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public Boolean getFreeShipping() {
		return isFreeShipping;
	}

	public String getKeyword() {
		return keyword;
	}

	public String getOriginalPrice() {
		return originalPrice;
	}

	public String getPrice() {
		return price;
	}

	public long getProductId() {
		return productId;
	}

	public String getProductImageUrl() {
		return productImageUrl;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public String getShopCity() {
		return shopCity;
	}

	public String getShopName() {
		return shopName;
	}

	public String getTitle() {
		return title;
	}

	public void setCoupon(Boolean isCoupon) {
		this.isCoupon = isCoupon;
	}

	public void setDIscount(Boolean isDIscount) {
		this.isDIscount = isDIscount;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public void setFreeShipping(Boolean isFreeShipping) {
		this.isFreeShipping = isFreeShipping;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setOriginalPrice(String originalPrice) {
		this.originalPrice = originalPrice;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public void setProductImageUrl(String productImageUrl) {
		this.productImageUrl = productImageUrl;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public void setShopCity(String shopCity) {
		this.shopCity = shopCity;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
