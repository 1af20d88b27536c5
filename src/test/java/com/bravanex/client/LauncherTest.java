/*
 * Runs Launcher and JsmoothLauncher each in its own JVM inside a new InstallFolder and checks what
 * they did through files they leave in the install folder. Those files are client-ran from the
 * test client, restarted from a launcher script, and args from a fake bundled java. The fake
 * programs are /bin/sh scripts, so these tests need a shell at that path.
 */
package com.bravanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Launcher and JsmoothLauncher, each run in its own JVM in an install folder. */
public class LauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private InstallFolder folder;

	@Before
	public void setUp() throws Exception {
		folder = new InstallFolder(tmp);
	}

	@Test
	public void startLoadsTheClientFromTheJarThatLibsNamesAndRunsItsMain() throws Exception {
		// The expected exit code is 1; the process log serves as the failure message.
		assertEquals(folder.log(), 1, folder.run("com.bravanex.client.Launcher"));
		String location = folder.await("client-ran");
		assertNotNull(folder.log(), location);
		assertTrue(location, location.endsWith("/lib/client.jar"));
	}

	@Test
	public void startIsRefusedWhileAnotherProcessHoldsTheLock() throws Exception {
		File lockFile = new File(folder.home, "bravanex/.lock");
		lockFile.getParentFile().mkdirs();
		// An exclusive lock on the home's .lock file is held for the whole run. The launcher must
		// then exit without running the client, and its log must show the error dialog call.
		try (FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				FileLock lock = channel.tryLock()) {
			assertEquals(1, folder.run("com.bravanex.client.Launcher"));
		}
		assertTrue(folder.log(), folder.log().contains("MessageUtils.showErrorMessage"));
		assertFalse(new File(folder.dir, "client-ran").exists());
	}

	@Test
	public void restartHookRunsTheNativeLauncherOfTheHomeFolder() throws Exception {
		// The empty restart file makes the test client call the hook from rsc. That hook must run
		// the folder's launcher script, which signals it ran by creating restarted.
		folder.write("restart", "");
		folder.write("launcher", "#!/bin/sh\ntouch restarted\n").setExecutable(true);
		assertEquals(1, folder.run("com.bravanex.client.Launcher"));
		assertNotNull(folder.log(), folder.await("restarted"));
	}

	/** The main class's run of the bundled runtime, which writes its working directory and arguments. */
	private List<String> relaunch(String mainClass, String... otherClasses) throws Exception {
		// The fake runtime writes its working directory and then each argument on its own line to
		// args.tmp, then renames that file. This way await never reads a half-written args file.
		folder.write("jre8/bin/java", "#!/bin/sh\n{ pwd; printf '%s\\n' \"$@\"; } > args.tmp\nmv args.tmp args\n")
				.setExecutable(true);
		assertEquals(1, folder.run(mainClass, otherClasses));
		String args = folder.await("args");
		assertNotNull(folder.log(), args);
		return Arrays.asList(args.split("\n"));
	}

	@Test
	public void relaunchRunsTheBundledRuntimeOnTheLauncherJarInTheHomeFolder() throws Exception {
		List<String> args = relaunch("com.bravanex.client.JsmoothLauncher");
		assertEquals(folder.dir.getPath(), args.get(0));
		// The jar after -jar is lib/launcher-1.jar, relative to the install folder the runtime
		// starts in; with no ini, the software renderer order is not passed.
		assertEquals("lib/launcher-1.jar", args.get(args.indexOf("-jar") + 1));
		assertFalse(args.toString(), args.contains("-Dprism.order=sw,j2d"));
	}

	/** JsmoothLauncher on a JVM older than Java 8, whose class file version is 51. */
	public static class OldJvm {
		public static void main(String[] args) {
			// Set before JsmoothLauncher runs, this makes the child JVM look older than Java 8.
			System.setProperty("java.class.version", "51.0");
			JsmoothLauncher.main(args);
		}
	}

	@Test
	public void relaunchFromAnOldJvmWithoutNativeLauncherRunsTheBundledRuntime() throws Exception {
		// target/test-classes is added so that OldJvm is on the child's class path.
		List<String> args = relaunch(OldJvm.class.getName(), "target/test-classes");
		assertEquals("lib/launcher-1.jar", args.get(args.indexOf("-jar") + 1));
	}

	@Test
	public void iniFileTurnsOffGpuTrueTypeAndTouch() throws Exception {
		// Spaces around "=" are accepted, as in the truetype line; together the three false
		// settings must add all five flags.
		folder.write("bravanex.ini", "gpu.enable=false\ntruetype.enable = false\ntouch.enable=false\n");
		List<String> args = relaunch("com.bravanex.client.JsmoothLauncher");
		assertTrue(args.toString(), args.containsAll(Arrays.asList("-Dprism.forceGPU=false", "-Dprism.order=sw,j2d",
				"-Dprism.lcdtext=false", "-Dprism.text=t2k", "-Dglass.accessible.force=false")));
	}
}
