/*
 * Starts the desktop client in a separate JVM process, using the `jre8` folder under the home
 * folder. It first makes sure this process holds the single-instance lock that `Launcher` takes
 * when it loads. JVM options depend on the operating system and on `bravanex.ini` in the working
 * directory. The child runs the versioned launcher jar, and this process releases the lock and
 * exits. `restart()` hands control to a native launcher executable in the home folder, or falls
 * back to `main(null)` when none is found.
 */
package com.bravanex.client;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class JsmoothLauncher {

    public static void main(String[] args) {

        // `canStartCoolClient` only reports whether `Launcher`'s static initializer got the
        // `.lock` file lock; if another process holds it, the user sees the dialog and this
        // process ends with exit code 1.
        if (!Launcher.canStartCoolClient()) {
            MessageUtils.showErrorMessage("已经启动", "酷传客户端已经启动，不能重复启动");
            Launcher.release();
            System.exit(1);
        }

        try {
            // 检查jvm版本
            String classVersionStr = System.getProperty("java.class.version", "51.0");
            // A value such as "52.0" parses to 52.0; a value that is not a number throws, the
            // catch only logs it, and the launch goes on with the bundled JRE.
            double classVersion = Double.parseDouble(classVersionStr);
            // Class file version 52.0 is Java 8. On an older JVM, control passes to the native
            // launcher executable through restart(), which ends this process. When there is none,
            // restart() calls main(null), which skips this check and starts the bundled JRE below.
            if (args != null && classVersion < 52.0) {
                Launcher.release();
                restart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The path is built from the home folder, not the working directory, so the bundled JRE is
        // found however this process was started.
        String javaPath = new File(ClientUpdater.getHomeFolder(), "jre8/bin/java").getAbsolutePath();
        List<String> params = new ArrayList<>(16);

        params.add(javaPath);
        params.add("-client");
        params.add("-Xms512m");
        params.add("-Xmx1024m");
        params.add("-XX:MaxPermSize=64m");
        params.add("-XX:+UseConcMarkSweepGC");

        params.add("-Djava.net.preferIPv4Stack=true");
        params.add("-Dsun.net.http.allowRestrictedHeaders=true");

        // Each `enable*` check reads the ini file again; a line such as `gpu.enable=false` forces
        // software rendering, trying `sw` first and then `j2d`.
        if (!enableGPU()){
            params.add("-Dprism.forceGPU=false");
            params.add("-Dprism.order=sw,j2d");
        }
        if (!enableTrueType()){
            params.add("-Dprism.lcdtext=false");
            params.add("-Dprism.text=t2k");
        }
        if (!enableTouchScreen()){
            params.add("-Dglass.accessible.force=false");
        }

        if (OSInfo.isMac()) {
            // Mac系统支持
            params.add("-Dapple.laf.useScreenMenuBar=true");

            // 兼容窗口打开文件对话框
            params.add("-Dcom.apple.macos.use-file-dialog-packages=true");
            // 设置Dock中显示的名称
            params.add("-Xdock:name=酷传");
        }

        params.add("-jar");
        // The jar path is relative; it resolves against the home folder because `exec` below uses
        // that folder as the child's working directory. For example, version "1.2.3" gives
        // `lib/launcher-1.2.3.jar`.
        params.add("lib/launcher-" + ClientUpdater.getClientVersion() + ".jar");

        String[] command = new String[params.size()];
        params.toArray(command);

        try {
            // `exec` does not wait for the child; the `finally` releases the lock, so a child that
            // checks the same lock file can take it once this process exits.
            Runtime.getRuntime().exec(command, null, ClientUpdater.getHomeFolder());
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtils.showErrorMessage("启动出错", "软件启动过程中出现错误，系统无法启动，请与酷传客服联系");
        } finally {
            Launcher.release();
        }

        System.exit(1);
    }

    /**
     * Returns false only when some line contains both `touch.enable` and `false` anywhere in it;
     * for example, `touch.enable=false` matches. A missing file or a read error yields true. The
     * relative path resolves against the JVM's working directory.
     */
    private static boolean enableTouchScreen() {
        try {
            File configFile = new File("bravanex.ini");
            if (!configFile.exists()) {
                return true;
            }

            List<String> configs = Files.readAllLines(configFile.toPath(), Charset.forName("UTF-8"));
            for (String config : configs) {
                if (config.contains("touch.enable") && config.contains("false")) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Uses the same matching rule as `enableTouchScreen`, with the key `gpu.enable`; the file is
     * read again on each call.
     */
    private static boolean enableGPU() {
        try {
            File configFile = new File("bravanex.ini");
            if (!configFile.exists()) {
                return true;
            }

            List<String> configs = Files.readAllLines(configFile.toPath(), Charset.forName("UTF-8"));
            for (String config : configs) {
                if (config.contains("gpu.enable") && config.contains("false")) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Uses the same matching rule with the key `truetype.enable`; when it returns false, LCD text
     * is turned off and the `t2k` text rasterizer is chosen.
     */
    private static boolean enableTrueType() {
        try {
            File configFile = new File("bravanex.ini");
            if (!configFile.exists()) {
                return true;
            }

            List<String> configs = Files.readAllLines(configFile.toPath(), Charset.forName("UTF-8"));
            for (String config : configs) {
                if (config.contains("truetype.enable") && config.contains("false")) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * 重启
     */
    public static void restart() {
        // 寻找启动器
        // launcher.exe、KuChuan.exe、kuchuan.exe、BravaNex.exe、bravanex.exe、酷传.exe、酷传客户端.exe
        final String[] launcherExes = new String[]{"launcher", "KuChuan", "kuchuan", "BravaNex", "bravanex", "酷传", "酷传客户端"};
        // Candidates are tried in array order, and the first one that exists wins; if none exists,
        // `exeFile` is left on the last candidate, so the existence test below decides.
        File exeFile = null;
        for (String launcherExe : launcherExes) {
            if (OSInfo.isWindows()) {
                exeFile = new File(ClientUpdater.getHomeFolder(), launcherExe + ".exe").getAbsoluteFile();
            } else {
                exeFile = new File(ClientUpdater.getHomeFolder(), launcherExe).getAbsoluteFile();
            }
            if (exeFile.exists()) {
                break;
            }
        }
        // With no launcher executable, `main(null)` starts the bundled JRE directly; the null
        // argument skips the version check there, so control does not come back here.
        if (exeFile == null || !exeFile.exists()) {
            main(null);
            System.exit(1);
            return;
        }
        // The executable runs with no arguments, and its working directory is the home folder.
        String[] command = new String[]{exeFile.getAbsolutePath()};

        try {
            Runtime.getRuntime().exec(command, null, ClientUpdater.getHomeFolder());
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtils.showErrorMessage("启动出错", "软件启动过程中出现错误，系统无法启动，请与酷传客服联系");
        } finally {
            // Errors from `release()` are swallowed so that the `System.exit` below is always
            // reached.
            try {
                Launcher.release();
            } catch (Exception e) {
            }
        }
        System.exit(1);
    }
}
