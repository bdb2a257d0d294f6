package com.rallebex.jiyun.util;

import android.content.Context;

/**
 * 界面小工具。
 */
public final class Ui {

    private Ui() {
    }

    /** dp 转像素（四舍五入）。 */
    public static int dp(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
