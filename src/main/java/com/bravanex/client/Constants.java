/*
 * Fixed folders under the user's home: a workspace, where updates are staged, and where updated
 * clients are installed.
 */
package com.bravanex.client;

import java.io.File;

public class Constants {

	public static final File workSpace = new File(System.getProperty("user.home") + "/bravanex");

	public static final File updatingFolder = new File(workSpace,
			"/client-update/updating");

	public static final File updatedFolder = new File(workSpace,
			"/client-update/updated");
}
