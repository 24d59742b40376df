/*
 * Converts between FilterCatalog categories and the text saved for the filter category setting, in
 * both directions.
 */
package com.privenex.selfcamerashot.prefs;

import com.privenex.selfcamerashot.fx.ui.FilterCatalog;

public class FxFilterCategoriesValues  {
    public static String FREE = "free";
    public static String PRO = "pro";

    /**
     * Any category other than FREE or PRO maps to null.
     */
    public  static String wrap(FilterCatalog.Category cat){
        if (cat == FilterCatalog.Category.FREE)
            return FREE;
        else if (cat == FilterCatalog.Category.PRO)
            return PRO;
        return null;
    }

    /**
     * category must not be null, since equals is called on it; unknown text returns null.
     */
    public static FilterCatalog.Category unwrap(String category){
        if (category.equals(FREE))
            return FilterCatalog.Category.FREE;
        else if (category.equals(PRO))
            return FilterCatalog.Category.PRO;
        return null;
    }


}
