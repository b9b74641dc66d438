package com.android.dk.yingerjian.bean;

/** A city of a Province's list (only its type is used). */
public class City {
}
