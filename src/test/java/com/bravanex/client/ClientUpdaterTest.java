/*
 * Tests how ClientUpdater applies an update staged in the user home's client-update/updating
 * folder to a numbered folder under updated, and how it picks the home folder. Each test points
 * user.home and user.dir at new temporary folders before the updater looks at them. Where the home
 * folder must be chosen again under changed files, the class is loaded anew through Fresh so its
 * static start reruns.
 */
package com.bravanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientUpdaterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private File install;

	/** A new user.home, and a new install folder as user.dir with its config. */
	private void install(String config) throws Exception {
		home = tmp.newFolder("home");
		install = tmp.newFolder("install");
		// System properties are process-wide, so these stay set after the test; each test calls
		// install before touching ClientUpdater.
		System.setProperty("user.home", home.getPath());
		System.setProperty("user.dir", install.getPath());
		write(new File(install, "config"), config);
	}

	private static void write(File file, String content) {
		file.getParentFile().mkdirs();
		FileUtils.writeStringToFile(file, content);
	}

	private static String read(File folder, String path) {
		return FileUtils.readFileToString(new File(folder, path));
	}

	@Test
	public void updateAppliesANewerClientAndSwitchesTheHomeFolderToIt() throws Exception {
		// The installed config is at version 1 for client, jre and other, and the staged one is at
		// 2 for all three. So lib/client.jar is replaced, jre8 is rebuilt only from jre.zip so
		// old.jar is gone, other.zip is extracted, and the untouched data file is carried over.
		install("client=1\njre=1\nother=1\n");
		write(new File(install, "lib/client.jar"), "old client");
		write(new File(install, "data"), "kept");
		write(new File(install, "jre8/lib/old.jar"), "old runtime");
		File updating = new File(home, "bravanex/client-update/updating");
		write(new File(updating, "config"), "client=2\njre=2\nother=2\n");
		write(new File(updating, "lib/client.jar"), "new client");
		UtilsTest.zip(new File(updating, "jre.zip"), "jre8/", "jre8/bin/", "jre8/bin/java");
		UtilsTest.zip(new File(updating, "other.zip"), "docs/", "docs/readme.txt");

		assertTrue(ClientUpdater.update());
		File updated = new File(home, "bravanex/client-update/updated/2");
		assertEquals(updated, ClientUpdater.getHomeFolder());
		assertEquals(2, ClientUpdater.getClientVersion());
		assertEquals("kept", read(updated, "data"));
		assertEquals("new client", read(updated, "lib/client.jar"));
		assertEquals("jre8/bin/java", read(updated, "jre8/bin/java"));
		assertFalse(new File(updated, "jre8/lib/old.jar").exists());
		assertEquals("docs/readme.txt", read(updated, "docs/readme.txt"));
		assertTrue(read(updated, "config").contains("client=2"));
		// Applying the update removes the staged config.
		assertFalse(new File(updating, "config").exists());

		write(new File(updating, "config"), "client=2\njre=2\nother=2\n");
		// Staging the same versions again is not newer than the client now in use, so update
		// reports false.
		assertFalse(ClientUpdater.update());

		// Without its jre.zip the update fails, and its progress thread ends.
		new File(updating, "jre.zip").delete();
		// Raising jre to 3 needs the jre.zip that was just deleted.
		write(new File(updating, "config"), "client=3\njre=3\nother=2\n");
		try {
			ClientUpdater.update();
			fail("an update without its jre.zip was applied");
		} catch (IOException e) {
			// The pause lets the progress thread end before every live thread's stack is checked
			// for frames of a nested or anonymous ClientUpdater class, whose names contain "$".
			TimeUnit.MILLISECONDS.sleep(500);
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					assertFalse("the progress thread runs on", frame.getClassName().startsWith(ClientUpdater.class.getName() + "$"));
				}
			}
		}
	}

	@Test
	public void newestNumericUpdatedFolderBecomesTheHomeFolderWhenItsClientIsHigher() throws Exception {
		// Folders 9 and 10 both hold clients above the installed 1, and 10 must win as the highest
		// number, although "9" sorts after "10" as text. The non-numeric "old" folder is ignored,
		// and bravanex.ini is copied into the chosen folder.
		install("client=1\n");
		write(new File(install, "bravanex.ini"), "gpu.enable=false");
		File updated = new File(home, "bravanex/client-update/updated");
		write(new File(updated, "9/config"), "client=9\n");
		write(new File(updated, "10/config"), "client=10\n");
		new File(updated, "old").mkdirs();

		assertEquals(new File(updated, "10"), Fresh.load("ClientUpdater").getMethod("getHomeFolder").invoke(null));
		assertEquals("gpu.enable=false", read(updated, "10/bravanex.ini"));

		// Once the install itself is at 10, an updated folder of the same version no longer wins.
		write(new File(install, "config"), "client=10\n");
		assertEquals(install, Fresh.load("ClientUpdater").getMethod("getHomeFolder").invoke(null));

		// An update cut short before its config was copied in.
		new File(updated, "11").mkdirs();
		// A numbered folder with no config is passed over, so the choice stays with the install
		// folder.
		assertEquals(install, Fresh.load("ClientUpdater").getMethod("getHomeFolder").invoke(null));
	}
}
