/*
 * The elliptical screen EllipticalFragment opens for a bound elliptical whose name does not match
 * the newer protocol's prefix; the tree has only the elliptical BLE screen, so this is that screen.
 */
package com.android.dk.yingerjian.activity;

public class EllipticalForBleActivity extends EllipticalForLastBleActivity {
}
