/*
 * Static helpers that open a web address or a folder with the desktop's own tools, format byte
 * counts, and build paths in the home, temp and per-user data folders. Opening acts only when
 * OSInfo reports Windows or macOS; on other systems those calls do nothing.
 */
package com.bravanex.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;

public final class CommonUtils {
	private CommonUtils() {
	}

	/**
	 * 打开网页
	 */
	public static void openDefaultBrowser(String http) {
		// The address is joined into one command string that exec splits on whitespace, and errors
		// are printed rather than thrown.
		try {
			if (OSInfo.isWindows()) {
				String cmd = "rundll32 url.dll,FileProtocolHandler "
						+ http;
				Runtime.getRuntime().exec(cmd);
			} else if (OSInfo.isMac()) {
				String cmd = "open " + http;
				Runtime.getRuntime().exec(cmd);
			}
		} catch (Exception e) {
			System.err.println("open browser fail--" + http + e.getMessage());
		}
	}

	public static void openExplorer(File file) {
		// A file is swapped for its parent so the folder holding it opens.
		if (!file.isDirectory()) {
			file = file.getParentFile();
		}
		try {
			if (OSInfo.isWindows()) {
				Runtime.getRuntime().exec(new String[] { "cmd", "/c", "start", "explorer", file.getAbsolutePath() });
			} else if (OSInfo.isMac()) {
				Runtime.getRuntime().exec(new String[] { "open", file.getAbsolutePath() });
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 格式化文件大小
	 */
	public static String formatSize(long fileSize) {
		// Keeps at most two decimals and drops trailing zeros, so 1536 bytes gives "1.5K".
		DecimalFormat formater = new DecimalFormat("####.##");
		String unit = "byte";
		float showSize = fileSize;
		// Anything under 1 MiB is shown in K, even below 1 KiB: 512 gives 0.5 and prints "0.5K";
		// the "byte" unit is never returned, and 1 TiB or more returns the error text.
		if (fileSize < 1024 * 1024) {
			showSize = fileSize / 1024f;
			unit = "K";
		} else if (fileSize < 1024 * 1024 * 1024) {
			showSize = fileSize / 1024f / 1024f;
			unit = "M";
		} else if (fileSize < 1024L * 1024 * 1024 * 1024) {
			showSize = fileSize / 1024f / 1024f / 1024f;
			unit = "G";
		} else {
			return "size: error";
		}
		return formater.format(showSize) + unit;
	}

	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	public static File getUserHomeDir() {
		return new File(System.getProperty("user.home"));
	}

	/**
	 * 数据存放目录
	 */
	public static Path getAppDataFile(String... paths) {
		// getAppDataFile("a", "b") resolves to home/bravanex/a/b, the same root as
		// Constants.workSpace.
		return Paths.get(System.getProperty("user.home") + File.separatorChar + "bravanex", paths);
	}
}
