/*
 * Declares Utils as a public final class with no members at all.
 */
package com.android.dk.yingerjian.activity;

public final class Utils {
}
