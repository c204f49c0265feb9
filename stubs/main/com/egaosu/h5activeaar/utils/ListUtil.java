// Stand-in for a helper of the vendor OBU SDK (platform_type "1"), which is not here.
package com.egaosu.h5activeaar.utils;

import java.util.List;

public class ListUtil {
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
