/*
 * Tests the helpers in FileUtils, ZipUtils and CommonUtils: copying a folder while leaving one
 * subfolder out, unzipping with and without folder entries, refusing an entry that escapes the
 * target, and formatting sizes. The zip builder is also used by ClientUpdaterTest to stage update
 * archives.
 */
package com.bravanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of the helpers that the client calls. */
public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A zip of the given entries, as zip -r makes it: a folder's entry ends with /, a file holds its own path. */
	static File zip(File file, String... paths) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String path : paths) {
				zip.putNextEntry(new ZipEntry(path));
				// Folder entries carry no data; each file holds its own path, so a test can read
				// back where it landed.
				if (!path.endsWith("/")) {
					zip.write(path.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return file;
	}

	@Test
	public void copyFolderLeavesOutTheExcludedFolders() throws Exception {
		File src = tmp.newFolder("src");
		File dest = new File(tmp.getRoot(), "dest");
		new File(src, "jre8/bin").mkdirs();
		new File(src, "lib").mkdirs();
		FileUtils.writeStringToFile(new File(src, "jre8/bin/java"), "runtime");
		FileUtils.writeStringToFile(new File(src, "lib/client.jar"), "client");

		// The third argument names the folder to leave out of the copy.
		FileUtils.copyFolder(src, dest, new File(src, "jre8"));

		assertEquals("client", FileUtils.readFileToString(new File(dest, "lib/client.jar")));
		assertFalse(new File(dest, "jre8").exists());
	}

	@Test
	public void unZipExtractsEntriesAndRefusesOneOutsideTheTarget() throws Exception {
		File dest = tmp.newFolder("dest");
		ZipUtils.unZip(zip(tmp.newFile("good.zip"), "docs/", "docs/readme.txt"), dest);
		assertEquals("docs/readme.txt", FileUtils.readFileToString(new File(dest, "docs/readme.txt")));
		// A zip with no entry for lib/ must still get its parent folder created.
		ZipUtils.unZip(zip(tmp.newFile("no-folder-entries.zip"), "lib/client.jar"), dest);
		assertEquals("lib/client.jar", FileUtils.readFileToString(new File(dest, "lib/client.jar")));

		File target = tmp.newFolder("target");
		try {
			// "../x" resolves to x in the temporary root; unZip must throw IOException and leave
			// no such file.
			ZipUtils.unZip(zip(tmp.newFile("bad.zip"), "../x"), target);
			fail("an entry outside the target folder was extracted");
		} catch (IOException e) {
			assertFalse(new File(tmp.getRoot(), "x").exists());
		}
	}

	@Test
	public void formatSizeChoosesKMOrGAndRefusesATerabyte() {
		// 1536 bytes is 1.5 × 1024, so "1.5K". Exactly 2 MiB gives "2M" with no decimals, and 1280
		// MiB is 1.25 GiB, so "1.25G". 1024⁴ bytes, one terabyte, yields the error text.
		assertEquals("1.5K", CommonUtils.formatSize(1536));
		assertEquals("2M", CommonUtils.formatSize(2L * 1024 * 1024));
		assertEquals("1.25G", CommonUtils.formatSize(1280L * 1024 * 1024));
		assertEquals("size: error", CommonUtils.formatSize(1024L * 1024 * 1024 * 1024));
	}
}
