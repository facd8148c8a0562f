package com.brabenex.suaraburungtakur.suaraburung;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes for the player controls, which take the toolbar theme's text colours.
 */
public final class ThemeUtils {

    /**
     * The resource a theme attribute refers to, e.g. the style of R.attr.toolbar_theme, or 0 when
     * the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's android:textColorPrimary: the tint of active controls.
     */
    public static int getPrimaryTextColor(Context themed) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /**
     * The theme's android:textColorSecondary: the tint of inactive controls. Without it, the
     * fallback at half its alpha.
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        int dimmed = (fallback & 0x00ffffff) | ((Color.alpha(fallback) / 2) << 24);
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = values.getColor(0, dimmed);
        values.recycle();
        return color;
    }

    /**
     * The colour a theme attribute holds, e.g. R.attr.colorPrimary; 0 when it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
