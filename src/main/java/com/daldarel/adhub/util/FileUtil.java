/*
 * Reports whether a non-null path names an existing file or folder.
 */
package com.daldarel.adhub.util;

import java.io.File;

public final class FileUtil {
    private FileUtil() {
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
