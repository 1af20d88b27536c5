/*
 * Extracts every entry of a zip archive into a target directory, creating folders as needed and
 * replacing existing files. Before anything is written for an entry, its canonical path is checked
 * to stay inside the target. An entry that fails the check throws `IOException` and stops
 * extraction, while entries already written stay on disk.
 */
package com.bravanex.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * 解压利器
     *
     * @param zipFile  zip文件
     * @param destFile 指定目录,存放路径+策略,自动判断文件是否存在，不存在创建目录，存在删除同名文件
     * @throws Exception
     */
    public static void unZip(File zipFile, File destFile) throws Exception {
        // 打开压缩文件流，访问中央目录
        try (ZipFile theZipFile = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = theZipFile.entries();
            while (entries.hasMoreElements()) {
                // 获取压缩文件条目
                ZipEntry zipEntry = entries.nextElement();
                // 获取压缩文件内容并创建文件
                File loadFile = new File(destFile, zipEntry.getName());
                // The check runs before any folder is made or file written, so an entry named like
                // `../x` throws before touching the disk.
                checkInsideDir(destFile, loadFile);
                // 判断zipEntry是否为文件夹
                if (zipEntry.isDirectory()) {
                    // 创建文件夹
                    loadFile.mkdirs();
                } else {
                    // 判断在解压目标目录下是否存在与压缩文件的同名文件
                    if (loadFile.exists()) {
                        // 若文件存在，则删除
                        loadFile.delete();
                    }
                    // 拷贝文件
                    loadFile.getParentFile().mkdirs();
                    try (OutputStream outputStream = new FileOutputStream(loadFile);) {
                        try (InputStream inputStream = theZipFile.getInputStream(zipEntry);) {
                            FileUtils.copy(inputStream, outputStream);
                        }
                    }
                }
            }
        }
    }

    private static void checkInsideDir(File destFile, File loadFile) throws IOException {
        // Canonical paths resolve `.`, `..` and symbolic links. Appending a separator to the
        // prefix stops a target such as `/a/lib` from accepting `/a/libx/f`, and an entry that
        // resolves to the target itself passes.
        String destPath = new File(destFile, ".").getCanonicalPath();
        String loadPath = loadFile.getCanonicalPath();
        String prefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
        if (!loadPath.equals(destPath) && !loadPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + loadFile.getPath());
        }
    }
}
