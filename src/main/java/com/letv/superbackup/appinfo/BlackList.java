/*
 * Static set of package names to exclude; containPackage checks membership with exact,
 * case-sensitive matching.
 */
package com.letv.superbackup.appinfo;

import java.util.HashSet;
import java.util.Set;

public class BlackList {
    
    private static final Set<String> blackList = new HashSet<String>();
    static {
        blackList.add("com.letv.backup");
    }
    
    public static boolean containPackage(String packageName) {
        return blackList.contains(packageName);
    }

}
