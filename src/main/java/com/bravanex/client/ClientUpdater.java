/*
 * Chooses the folder the client runs from and installs a staged update into a numbered folder. The
 * static initializer reads the "client" number from the config in the working directory, and when
 * the highest numbered folder under Constants.updatedFolder holds a higher number it switches
 * homeFolder and clientVersion to that folder. update() compares the current number with the
 * config in the updating folder, fills the newest numbered folder with current files, archives,
 * lib and config, and then reruns init. While it works, a background thread shows a progress
 * message until the shared updating flag is cleared.
 */
package com.bravanex.client;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class ClientUpdater {

	/**
	 * Starts as the working directory and is replaced by init or update when a newer numbered
	 * folder wins; volatile so other threads see the swap.
	 */
	private static volatile File homeFolder = new File(System.getProperty("user.dir"));
	private static volatile int clientVersion;
	private static volatile boolean updating = false;

	static {
		init();
	}

	private static void init() {
		// get home folder config
		Properties currentConfig = new Properties();
		// A missing config is only printed, and the parseInt below then throws on the null
		// property, so the class fails to initialize.
		try (FileInputStream fis = new FileInputStream(new File(homeFolder, "config"))) {
			currentConfig.load(fis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int clientVerson1 = Integer.parseInt(currentConfig.getProperty("client"));
		// init data(home folder config)
		clientVersion = clientVerson1;
		// set home&updated config
		if (getUpdatedFolder() != null && !homeFolder.equals(getUpdatedFolder())) {

			// The ini file is copied into the numbered folder, overwriting its copy, even if the
			// home folder is kept in the end.
			File sourceFile = new File(homeFolder, "bravanex.ini");
			File targetFile = new File(getUpdatedFolder(), "bravanex.ini");
			if (sourceFile.exists()) {
				try {
					Files.copy(sourceFile.toPath(), targetFile.toPath(),
							StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.COPY_ATTRIBUTES);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// get config from updated folder
			currentConfig = new Properties();
			try (FileInputStream fis = new FileInputStream(new File(getUpdatedFolder(), "config"))) {
				currentConfig.load(fis);
			} catch (Exception e) {
				// e.g. an update cut short: the home folder stays
				e.printStackTrace();
				// Returning here keeps the working directory as home and the home config's number
				// as clientVersion.
				return;
			}
			int clientVerson2 = Integer.parseInt(currentConfig.getProperty("client"));
			// Only a strictly higher number switches: home 5 and folder 7 moves to the folder,
			// while 7 and 7 stays at home.
			if (clientVerson1 < clientVerson2) {
				homeFolder = getUpdatedFolder();
				clientVersion = clientVerson2;
			}
		}
	}

	public static void main(String[] args) {
		System.out.println(getUpdatedFolder());
	}

	public static File getHomeFolder() {
		return homeFolder;
	}

	public static int getClientVersion() {
		return clientVersion;
	}

	/**
	 * Returns the child whose name is all digits with the largest value, or null when the folder
	 * is missing or empty or has no all-digit name.
	 */
	public static File getUpdatedFolder() {
		if (!Constants.updatedFolder.exists()) {
			return null;
		}
		File[] updatedFolders = Constants.updatedFolder.listFiles();
		if (updatedFolders.length == 0) {
			return null;
		}
		// Names that are not numbers sort first and numbers sort by value, so ["3", "12", "tmp"]
		// becomes ["tmp", "3", "12"] and the last entry, "12", is returned.
		Arrays.sort(updatedFolders, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				String name1 = f1.getName(), name2 = f2.getName();
				if (name1.matches("\\d+") && !name2.matches("\\d+")) {
					return 1;
				}
				if (!name1.matches("\\d+") && name2.matches("\\d+")) {
					return -1;
				}
				if (name1.matches("\\d+") && name2.matches("\\d+")) {
					return Integer.parseInt(name1) - Integer.parseInt(name2);
				} else {
					return name1.compareTo(name2);
				}
			}
		});
		File max = updatedFolders[updatedFolders.length - 1];
		if (max.getName().matches("\\d+")) {
			return max;
		}
		return null;
	}

	/**
	 * Synchronized so only one update runs at a time; returns false when nothing newer is staged
	 * and true once files are in place, and errors reading a config propagate to the caller.
	 */
	public static synchronized boolean update() throws Exception {
		// get current client version
		int currentClientVerson;
		Properties currentConfig = new Properties();
		// Takes the newer of the home and numbered configs, leaving currentConfig holding the
		// winner, because its jre and other numbers are compared later.
		if (!homeFolder.equals(getUpdatedFolder()) && getUpdatedFolder() != null) {

			// set home&updated config
			try (FileInputStream fis = new FileInputStream(new File(homeFolder, "config"))) {
				currentConfig.load(fis);
			}
			int clientVerson1 = Integer.parseInt(currentConfig.getProperty("client"));

			// get config from updated folder
			currentConfig = new Properties();
			try (FileInputStream fis = new FileInputStream(new File(getUpdatedFolder(), "config"))) {
				currentConfig.load(fis);
			}
			int clientVerson2 = Integer.parseInt(currentConfig.getProperty("client"));
			if (clientVerson1 >= clientVerson2) {
				currentClientVerson = clientVerson1;
				// Reloads the home config because currentConfig was overwritten with the numbered
				// folder's config.
				currentConfig = new Properties();
				try (FileInputStream fis = new FileInputStream(new File(homeFolder, "config"))) {
					currentConfig.load(fis);
				}
			} else {
				currentClientVerson = clientVerson2;
				homeFolder = getUpdatedFolder();
			}
		} else {
			try (FileInputStream fis = new FileInputStream(new File(homeFolder, "config"))) {
				currentConfig.load(fis);
			}
			currentClientVerson = Integer.parseInt(currentConfig.getProperty("client"));
		}

		// check new client version and get updating config
		File updateConfigFile = new File(Constants.updatingFolder, "config");
		if (!updateConfigFile.exists())
			return false;
		Properties updateConfig = new Properties();
		try (FileInputStream fis = new FileInputStream(updateConfigFile)) {
			updateConfig.load(fis);
		}
		int updateClientVerson = Integer.parseInt(updateConfig.getProperty("client"));
		if (currentClientVerson >= updateClientVerson) {
			return false;
		}
		// Set before the thread starts so its first check does not stop it; the finally block
		// clears it, so the thread exits within one 200 ms tick.
		updating = true;
		new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < 1000000; i++) {
						// The message cycles through one to five dots, one step every 200 ms.
						Launcher.loadProgress("Updating" + Launcher.repeat(".", i % 5 + 1));
						if (!updating) {
							return;
						}
						TimeUnit.MILLISECONDS.sleep(200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		try {
			// init updated folder
			new File(Constants.updatedFolder, updateConfig.getProperty("client")).mkdirs();
			// check jre version
			int currentJreVerson = Integer.parseInt(currentConfig.getProperty("jre"));
			int updateJreVerson = Integer.parseInt(updateConfig.getProperty("jre"));
			// update files
			if (!homeFolder.equals(getUpdatedFolder())) {
				if (updateJreVerson > currentJreVerson) {
					// not copy jre folder,if need update jre
					File jreFolder = new File(homeFolder, "jre");
					File jre8Folder = new File(homeFolder, "jre8");
					FileUtils.copyFolder(homeFolder, getUpdatedFolder(), jreFolder, jre8Folder);
				} else {
					FileUtils.copyFolder(homeFolder, getUpdatedFolder());
				}
			}
			// update jre folder
			if (updateJreVerson > currentJreVerson) {
				ZipUtils.unZip(new File(Constants.updatingFolder, "jre.zip"),
						getUpdatedFolder());
			}
			// unzip other.zip
			int currentOtherVerson = Integer.parseInt(currentConfig.getProperty("other"));
			int updateOtherVerson = Integer.parseInt(updateConfig.getProperty("other"));
			if (currentOtherVerson < updateOtherVerson) {
				ZipUtils.unZip(new File(Constants.updatingFolder, "other.zip"),
						getUpdatedFolder());
			}
			// update lib
			FileUtils.copyFolder(new File(Constants.updatingFolder, "lib"),
					new File(getUpdatedFolder(), "lib"));
			// update config
			new File(getUpdatedFolder(), "config").delete();
			updateConfigFile.renameTo(new File(getUpdatedFolder(), "config"));
			// chmod for mac
			if (OSInfo.isMac()) {
				// On macOS each top-level plain file without a dot in its name, other than config
				// and log_, is made executable, then jre8 recursively; failures are only printed.
				List<File> exes = Arrays.asList(getUpdatedFolder().listFiles());
				for (File exe : exes) {
					if (exe.isDirectory() || exe.getName().contains(".")
							|| exe.getName().equals("config")
							|| exe.getName().equals("log_")) {
						continue;
					}
					try {
						// path passed as its own argument, not through a shell
						Runtime.getRuntime().exec(new String[] { "chmod", "+x", exe.getAbsolutePath() });
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				String javaHome = new File(getUpdatedFolder(), "jre8/").getAbsolutePath();
				try {
					Runtime.getRuntime().exec(new String[] { "chmod", "-R", "+x", javaHome });
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Recomputes homeFolder and clientVersion from the config just installed.
			init();
		} finally {
			updating = false;
		}
		// Matches the progress thread's 200 ms period, giving it one tick to see the cleared flag
		// before returning.
		TimeUnit.MILLISECONDS.sleep(200);
		return true;
	}
}
