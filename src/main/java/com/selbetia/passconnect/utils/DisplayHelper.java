package com.selbetia.passconnect.utils;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.constants.PMTypes;

/**
 * What the screens show for pass types and merchant categories, from the app's resources.
 */
public final class DisplayHelper {
    private static final int CATEGORY_FOOD = 1;
    private static final int CATEGORY_SHOPPING = 2;

    private DisplayHelper() {
    }

    /** The type's name, from R.array.pass_type_names, which lists them in PassType's order. */
    public static String getPassTypeName(PMTypes.PassType type) {
        return MainApplication.getInstance().getResources().getStringArray(R.array.pass_type_names)[type.ordinal()];
    }

    /** The icon of a top-level category, or 0 for none. */
    public static int getCategoryIcon(int categoryId) {
        switch (categoryId) {
            case CATEGORY_FOOD:
                return R.drawable.category_food;
            case CATEGORY_SHOPPING:
                return R.drawable.category_shopping;
            default:
                return 0;
        }
    }

    /** The glyph drawn on a merchant's map marker for its category, or 0 for none. */
    public static int getMapGlyphForCategory(int categoryId) {
        switch (categoryId) {
            case CATEGORY_FOOD:
                return R.drawable.map_ic_food;
            case CATEGORY_SHOPPING:
                return R.drawable.map_ic_shopping;
            default:
                return 0;
        }
    }
}
