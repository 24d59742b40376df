package com.privenex.selfcamerashot.fx.ui;

import com.privenex.selfcamerashot.fx.filters.FxFilter;

import java.util.ArrayList;
import java.util.List;

/** The filters offered, by category: FREE ones for everyone, PRO ones after the upgrade. */
public class FilterCatalog {
    public static String TAG = FilterCatalog.class.getSimpleName();

    public enum Category {
        FREE, PRO
    }

    public static List<FilterType> getFilterTypes(Category category) {
        List<FilterType> types = new ArrayList<>();
        for (FilterType type : FilterType.values()) {
            if (type.isPro() == (category == Category.PRO)) types.add(type);
        }
        return types;
    }

    /** A new filter of the type with its parameters at their defaults. */
    public static FxFilter createFilter(FilterType type) {
        return new FxFilter(type);
    }
}
