/*
 * Static set of package names to include; containPackage checks membership with exact,
 * case-sensitive matching.
 */
package com.letv.superbackup.appinfo;

import java.util.HashSet;
import java.util.Set;

public class WhiteList {
    
    private static final Set<String> whiteList = new HashSet<String>();
    static {
        whiteList.add("com.android.browser");
    }
    
    public static boolean containPackage(String packageName) {
        return whiteList.contains(packageName);
    }

}
