/*
 * Pairs a province name with its City list; both are null until set, and the getter returns the
 * stored list itself.
 */
package com.android.dk.yingerjian.bean;

import java.util.ArrayList;

public class Province {
	private ArrayList<City> cityList;
	private String name;

	public ArrayList<City> getCityList() {
		return this.cityList;
	}

	public String getName() {
		return this.name;
	}

	public void setCityList(ArrayList<City> cityList) {
		this.cityList = cityList;
	}

	public void setName(String name) {
		this.name = name;
	}

}
