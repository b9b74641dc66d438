/*
 * Integer resource ids with type byte 0x0a, entries 0 to 4 in name order, same package byte 0x7f
 * as drawables.
 */
package com.android.dk.yingerjian;

public final class R$integer {
  public static final int abc_config_activityDefaultDur = 0x7f0a0000;
  public static final int abc_config_activityShortDur = 0x7f0a0001;
  public static final int cancel_button_image_alpha = 0x7f0a0002;
  public static final int config_tooltipAnimTime = 0x7f0a0003;
  public static final int status_bar_notification_info_maxnum = 0x7f0a0004;

  private R$integer() {
  }
}
