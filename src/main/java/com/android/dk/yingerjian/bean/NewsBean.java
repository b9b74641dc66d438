/*
 * Describes one news item for display, built by one of four constructors that fill different field
 * sets: a banner entry with a banner image and flag, a banner-image entry with counters, a full
 * entry with news image, type and counters, and a plain entry with a news image. Counts for likes,
 * comments and reads are ints defaulting to 0, newsId is set only by its setter, and fields a
 * constructor skips stay null.
 */
package com.android.dk.yingerjian.bean;

public class NewsBean {
	/**
	 * Boxed and assigned only by the first constructor or setBannered, so getBannered returns null
	 * for other beans; unboxing that would throw NullPointerException.
	 */
	private Boolean bannered;// 是否banner

	private String bannerImageUrl; // banner图片地址
	private int comment;
	private String keyword;
	private int likeSum;
	private long newsId;
	private String newsImageUrl;
	private String newsUrl;
	private int readSum;
	private String releaseTime;
	private String subtitle;
	private String title;
	private String type;

	/**
	 * The fifth argument is a banner image here but a news image in the five-argument constructor
	 * below, which has the same leading four parameters.
	 */
	public NewsBean(String title, String subtitle, String newsUrl, String keyword, String bannerImageUrl, boolean bool) {
		this.title = title;
		this.subtitle = subtitle;
		this.newsUrl = newsUrl;
		this.keyword = keyword;
		this.bannerImageUrl = bannerImageUrl;
		bannered = bool;
	}

	/**
	 * Starts with the banner image rather than the title and fills the counters, but leaves
	 * newsImageUrl and bannered unset.
	 */
	public NewsBean(String bannerImageUrl, String title, String subtitle, String newsUrl, String keyword, String releaseTime, int likeSum, int comment, int readSum) {
		this.title = title;
		this.subtitle = subtitle;
		this.newsUrl = newsUrl;
		this.keyword = keyword;
		this.bannerImageUrl = bannerImageUrl;
		this.releaseTime = releaseTime;
		type = type;
		this.likeSum = likeSum;
		this.comment = comment;
		this.readSum = readSum;
	}

	/**
	 * The only constructor that takes type and newsImageUrl together with the counters;
	 * bannerImageUrl stays null.
	 */
	public NewsBean(String title, String subtitle, String newsUrl, String keyword, String newsImageUrl, String releaseTime, String type, int likeSum, int comment, int readSum) {

		this.title = title;
		this.subtitle = subtitle;
		this.newsUrl = newsUrl;
		this.keyword = keyword;
		this.newsImageUrl = newsImageUrl;
		this.releaseTime = releaseTime;
		this.type = type;
		this.likeSum = likeSum;
		this.comment = comment;
		this.readSum = readSum;
	}

	public NewsBean(String title, String subtitle, String newsUrl, String keyword, String newsImageUrl) {
		this.title = title;
		this.subtitle = subtitle;
		this.newsUrl = newsUrl;
		this.keyword = keyword;
		this.newsImageUrl = newsImageUrl;
	}

	public String getBannerImageUrl() {
		return bannerImageUrl;
	}

	public Boolean getBannered() {
		return bannered;
	}

	public int getComment() {
		return comment;
	}

	public String getKeyword() {
		return keyword;
	}

	public int getLikeSum() {
		return likeSum;
	}

	public long getNewsId() {
		return newsId;
	}

	public String getNewsImageUrl() {
		return newsImageUrl;
	}

	public String getNewsUrl() {
		return newsUrl;
	}

	public int getReadSum() {
		return readSum;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public void setBannerImageUrl(String bannerImageUrl) {
		this.bannerImageUrl = bannerImageUrl;
	}

	public void setBannered(Boolean bannered) {
		this.bannered = bannered;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setLikeSum(int likeSum) {
		this.likeSum = likeSum;
	}

	public void setNewsId(long newsId) {
		this.newsId = newsId;
	}

	public void setNewsImageUrl(String newsImageUrl) {
		this.newsImageUrl = newsImageUrl;
	}

	public void setNewsUrl(String newsUrl) {
		this.newsUrl = newsUrl;
	}

	public void setReadSum(int readSum) {
		this.readSum = readSum;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

}
