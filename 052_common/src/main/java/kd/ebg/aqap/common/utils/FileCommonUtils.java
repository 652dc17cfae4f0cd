/*
 * Builds File objects from a single path or from a directory plus a file name. Before building, it
 * rejects null input and any path segment that is exactly "..", so a name cannot climb above the
 * given directory. Neither method touches the file system.
 */
package kd.ebg.aqap.common.utils;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 文件路径工具
 * 文件名不能带上级目录（".."），防止越出给定目录
 */
public class FileCommonUtils {

    private FileCommonUtils() {
    }

    /**
     * 路径对应的文件（不检查是否存在）
     */
    public static File getFileByPath(String path) {
        checkPath(path);
        return new File(path);
    }

    /**
     * 目录下的文件（不检查是否存在）
     */
    public static File getFileByPath(String dir, String fileName) {
        checkPath(dir);
        checkPath(fileName);
        return new File(dir, fileName);
    }

    private static void checkPath(String path) {
        if (path == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("文件路径为空", "FileCommonUtils_0", "ebg-aqap-common", new Object[0]));
        }
        // Both slash kinds are split on, so "a\..\b" is caught as well as "a/../b"; a segment such
        // as "..x" is not exactly ".." and passes.
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件路径不能包含上级目录：%s", "FileCommonUtils_1", "ebg-aqap-common", new Object[0]), path));
            }
        }
    }
}
