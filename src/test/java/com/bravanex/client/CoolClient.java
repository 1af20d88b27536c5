package com.bravanex.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The client that InstallFolder puts into an install folder's lib/: main writes where it was
 * loaded from into the working directory, and calls the restart hook when a file "restart" is
 * there.
 */
public class CoolClient {

	private static Runnable restart;

	/**
	 * Always true here.
	 */
	public static boolean isInitial() {
		return true;
	}

	public static void rsc(Runnable runnable) {
		restart = runnable;
	}

	public static void main(String[] args) throws Exception {
		// Where the class was loaded from shows which jar the launcher used.
		String location = CoolClient.class.getProtectionDomain().getCodeSource().getLocation().toString();
		Files.write(Paths.get("client-ran"), location.getBytes(StandardCharsets.UTF_8));
		if (new File("restart").exists()) {
			// Throws NullPointerException when rsc was never called.
			restart.run();
		}
	}
}
