package com.bravanex.client;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.rules.TemporaryFolder;

/**
 * An install folder (config, lib/client.jar holding the test's CoolClient) and a user.home of its
 * own, in which a main class of the launcher runs in its own JVM, as its users start it.
 */
final class InstallFolder {

	final File dir;
	final File home;
	private final File log;

	InstallFolder(TemporaryFolder tmp) throws IOException {
		// Canonical, since LauncherTest compares it with the working directory the launched
		// runtime prints.
		dir = tmp.newFolder("install").getCanonicalFile();
		home = tmp.newFolder("home");
		log = tmp.newFile("log");
		// libs names the jar in lib/ that the launcher loads the client from.
		write("config", "client=1\njre=1\nother=1\nlibs=client.jar\n");
		new File(dir, "lib").mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "lib/client.jar")))) {
			// The entry sits at its package path so the class loads from the jar; the bytes come
			// from the compiled test class.
			jar.putNextEntry(new ZipEntry("com/bravanex/client/CoolClient.class"));
			jar.write(Files.readAllBytes(new File("target/test-classes/com/bravanex/client/CoolClient.class").toPath()));
		}
	}

	File write(String path, String content) {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		FileUtils.writeStringToFile(file, content);
		return file;
	}

	/** Runs the main class on the launcher's classes and the given other class folders, headless; returns its exit code. */
	int run(String mainClass, String... otherClasses) throws Exception {
		String classPath = new File("target/classes").getAbsolutePath();
		for (String classes : otherClasses) {
			classPath += File.pathSeparator + new File(classes).getAbsolutePath();
		}
		// Same java as the tests; headless, with its own user.home and the install folder as
		// working directory; output goes to the log.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", classPath, mainClass)
				.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// Bounded at 60 seconds; a hung process is killed and its log reported.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError(mainClass + " did not end:\n" + log());
		}
		return process.exitValue();
	}

	/** The content of a file that a started process writes, once it is there. */
	String await(String path) throws Exception {
		File file = new File(dir, path);
		// Waits up to 100 times 100 ms, 10 seconds; null if the file never appears.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			TimeUnit.MILLISECONDS.sleep(100);
		}
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** The start of what the process printed, at most 20000 bytes. */
	String log() throws IOException {
		// At most 20000 bytes, so the cast to int cannot overflow.
		byte[] head = new byte[(int) Math.min(log.length(), 20000)];
		try (DataInputStream in = new DataInputStream(new FileInputStream(log))) {
			in.readFully(head);
		}
		return new String(head, StandardCharsets.UTF_8);
	}
}
