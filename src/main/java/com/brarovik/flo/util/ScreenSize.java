/*
 * Tells which screen-size bucket the current configuration falls in. Each method masks
 * screenLayout with SCREENLAYOUT_SIZE_MASK and compares the result with one size constant. At most
 * one method returns true for a given configuration, and none does when the size is undefined.
 */
package com.brarovik.flo.util;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenSize {

  public boolean isNormalScreen(Context context){
    return ( (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK)
        == Configuration.SCREENLAYOUT_SIZE_NORMAL);
  }

  public boolean isLargeScreen(Context context){
    return ( (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK)
        == Configuration.SCREENLAYOUT_SIZE_LARGE);
  }

  public boolean isXLargeScreen(Context context){
    return (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK)
        == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  public boolean isSmallScreen(Context context){
    return (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK)
        == Configuration.SCREENLAYOUT_SIZE_SMALL;
  }

}
