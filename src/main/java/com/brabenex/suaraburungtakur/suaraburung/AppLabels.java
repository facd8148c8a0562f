package com.brabenex.suaraburungtakur.suaraburung;

import android.content.Context;

/**
 * The app's label, used as the share text when no track can be named.
 */
public final class AppLabels {

    /**
     * The manifest's label resource, or R.string.app_name when the label is not a resource.
     */
    public static int getLabelResId(Context context) {
        int labelResId = context.getApplicationInfo().labelRes;
        return (labelResId != 0) ? labelResId : R.string.app_name;
    }

    public static String getLabel(Context context, int labelResId) {
        return context.getString(labelResId);
    }
}
