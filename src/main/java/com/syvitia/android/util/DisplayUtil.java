/*
 * Screen metrics and dp-to-pixel conversion from the display metrics of Resources.getSystem().
 */
package com.syvitia.android.util;

import android.content.res.Resources;

public class DisplayUtil {
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int dp2px(float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, and adding 0.5 then
        // truncating gives 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5F);
    }
}
