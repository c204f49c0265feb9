// Stand-in for a helper of the vendor OBU SDK (platform_type "1"), which is not here.
package com.egaosu.h5activeaar.utils;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
