package cn.lansatec.util;

import java.io.File;

/** 文件工具 */
public class FileUtil {
    public static boolean mkDir(String path) {
        File dir = new File(path);
        // True if the directory exists or was created. False when path names an existing file.
        return dir.isDirectory() || dir.mkdirs();
    }
}
