/*
 * Static file helpers: write or read a whole text file, copy a stream or file in 4 KiB chunks, and
 * copy a folder tree recursively while skipping excluded paths. The folder copy overwrites
 * same-named target files but never removes target files absent from the source. The text helpers
 * print errors instead of throwing, while the copy methods pass IOException to the caller.
 */
package com.bravanex.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileUtils {

	public static final int FILESIZE = 4 * 1024;

	private FileUtils() {
	}

	public static void writeStringToFile(File file, String content) {
		writeStringToFile(file, content, false);
	}

	public static void writeStringToFile(File file, String content, boolean append) {
		try (FileWriter writer = new FileWriter(file, append);
				BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
			bufferedWriter.write(content);
			bufferedWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lines are appended with no separator, so line breaks are lost; on an error the text read so
	 * far is returned.
	 */
	public static String readFileToString(File file) {
		StringBuilder strBuilder = new StringBuilder();
		try (FileReader fileReader = new FileReader(file);
				BufferedReader bufferedReader = new BufferedReader(fileReader)) {
			String str = null;
			while ((str = bufferedReader.readLine()) != null) {
				strBuilder.append(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strBuilder.toString();
	}

	/**
	 * dest is truncated and overwritten; the stream overload closes nothing, so both streams are
	 * closed by this try.
	 */
	public static void copy(File src, File dest) throws IOException {
		try (InputStream input = new FileInputStream(src);
				OutputStream output = new FileOutputStream(dest)) {
			copy(input, output);
		}
	}

	public static void copy(InputStream input, OutputStream output) throws IOException {
		int n = 0;
		byte[] buffer = new byte[FILESIZE];
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
		}
	}

	/**
	 * Exclusion compares File objects, so excluded paths must be built the way listFiles builds
	 * children of src; an excluded folder is skipped with everything under it.
	 */
	public static void copyFolder(File src, File dest, Set<File> withoutFiles) throws IOException {
		if (withoutFiles.contains(src)) {
			return;
		}
		if (src.isFile()) {
			if (!dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			copy(src, dest);
		} else {
			// A plain file where a folder belongs is deleted; the folder is then created when a
			// child needs its parent.
			if (dest.isFile()) {
				dest.delete();
			} else if (!dest.exists()) {
				dest.mkdirs();
			}
			File[] childs = src.listFiles();
			for (File child : childs) {
				copyFolder(child, new File(dest, child.getName()), withoutFiles);
			}
		}
	}

	public static void copyFolder(File src, File dest, File... withoutFiles)
			throws IOException {
		// With no exclusions given the set is empty and the whole tree is copied.
		copyFolder(src, dest, new HashSet<File>(Arrays.asList(withoutFiles)));
	}
}
