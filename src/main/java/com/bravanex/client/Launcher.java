/*
 * Keeps one client running at a time by holding an exclusive lock on `.lock` in the workspace from
 * class load until `release()`. `main` checks that lock and the JVM version, then runs the updater
 * and restarts when it installed something. Otherwise it builds a class loader over the configured
 * libraries plus the JavaFX runtime jar and calls the client's `main` by reflection. Meanwhile a
 * background thread animates the splash text and polls the client's `isInitial` until it reports
 * true. `release()` must run before any restart, so that the new process can take the lock.
 */
package com.bravanex.client;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.SplashScreen;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class Launcher {

    /**
     * `volatile` because the polling thread reads and closes the splash while the main thread and
     * `release()` also use it.
     */
    private static volatile SplashScreen splashScreen;// 启动画面
    private static volatile Graphics2D graphics2D;// 启动画面的图形
    /**
     * Top-left corner of the area cleared for progress text; the text baseline sits 20 pixels
     * below it.
     */
    private static final int loadProgressX = 35;// 加载进度信息
    private static final int loadProgressY = 142;


    /**
     * The stream stays open for the life of the process, because closing its channel also drops
     * the lock.
     */
    private static final FileOutputStream lockFileOutputStream;
    private static final FileLock fileLock;

    static {
        // Mac系统支持
        if (OSInfo.isMac()) {
            OSInfo.addDock();
        }

        // 确保工作目录存在
        if (!Constants.workSpace.exists()) {
            Constants.workSpace.mkdirs();
        }

        FileOutputStream fos = null;
        try {
            // If the lock file cannot be opened, `fos` stays null, no lock is taken, and
            // `canStartCoolClient` returns false.
            fos = new FileOutputStream(new File(Constants.workSpace, ".lock"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        lockFileOutputStream = fos;

        FileLock fle = null;
        if (fos != null) {
            try {
                // `tryLock` returns null when another process holds the lock, and throws if this
                // JVM already holds it; either way `fileLock` stays null.
                fle = fos.getChannel().tryLock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fileLock = fle;
        // Without a lock the stream has no further use, so it is closed now; `release()` closing
        // it again has no further effect.
        if (fle == null && fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {

        if (!Launcher.canStartCoolClient()) {
            MessageUtils.showErrorMessage("已经启动", "酷传客户端已经启动，不能重复启动");
            System.exit(1);
        }

        try {
            // 检查jvm版本
            String classVersionStr = System.getProperty("java.class.version", "51.0");
            double classVersion = Double.parseDouble(classVersionStr);
            // Unlike `JsmoothLauncher.main`, this check runs whatever `args` holds.
            if (classVersion < 52.0) {
                release();
                JsmoothLauncher.restart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // This must run before the progress thread starts, because `loadProgress` does nothing
            // while `graphics2D` is null.
            loadInit();

            // 更新客户端
            try {
                // True means new files were installed, so the process restarts to run them; an
                // update exception ends the process with a dialog.
                if (ClientUpdater.update()) {
                    try {
                        release();
                    } catch (Exception e) {
                    }
                    JsmoothLauncher.restart();
                }
            } catch (Exception e) {
                e.printStackTrace();
                MessageUtils.showErrorMessage("更新失败", "酷传客户端更新失败，请重新安装");
                System.exit(1);
            }

            // 加载类
            ClassLoader classLoader = loadCoolClientClass();
            // Classes are looked up in the parent loader first, then in the lib jars added by
            // `loadCoolClientClass`.
            Class<?> coolClientClass = classLoader.loadClass("com.bravanex.client.CoolClient");
            final Method mainMethod = coolClientClass.getDeclaredMethod("main", String[].class);

            final Method isInitialMethod = coolClientClass.getDeclaredMethod("isInitial");
            new Thread() {
                public void run() {
                    try {
                        // Polls about every 200 ms. `repeat(". ", i % 5 + 1)` cycles through one
                        // to five dots: i=0 gives "Start . ", i=4 gives five dots, and i=5 goes
                        // back to one.
                        for (int i = 0; i < 1000000; ++i) {
                            loadProgress("Start " + repeat(". ", i % 5 + 1));
                            // `isInitial` is static, so there is no target object; a null or false
                            // result counts as not ready yet.
                            Boolean result = (Boolean) isInitialMethod.invoke(null);
                            if (Boolean.TRUE.equals(result)) {
                                if (splashScreen != null) {
                                    TimeUnit.MILLISECONDS.sleep(200);
                                    splashScreen.close();
                                }
                                break;
                            } else {
                                TimeUnit.MILLISECONDS.sleep(200);
                            }
                        }
                        System.gc();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (splashScreen != null) {
                            try {
                                splashScreen.close();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }.start();

            try {
                // Hands the client a callback it can run to restart through the launcher. If the
                // `rsc` method is absent, the error is only logged and startup continues.
                final Method restartMethod = coolClientClass.getDeclaredMethod("rsc", Runnable.class);
                restartMethod.invoke(null, new Runnable() {
                    @Override
                    public void run() {
                        Launcher.release();
                        JsmoothLauncher.restart();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The cast to `Object` passes the empty array as the single `String[]` argument,
            // rather than spreading it as the varargs list.
            mainMethod.invoke(null, (Object) new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtils.showErrorMessage("启动出错", "软件启动过程中出现错误，系统无法启动，请与酷传客服联系");
        } finally {
            // When the client's `main` returns or throws, the lock is released and `System.exit`
            // ends the JVM, together with any threads the client started.
            release();
        }

        System.exit(1);
    }

    private static ClassLoader loadCoolClientClass() throws Exception {
        List<File> libs = getLibs();
        // The list from `getLibs` must be modifiable, because this `add` appends to it.
        libs.add(new File(ClientUpdater.getHomeFolder(), "jre8/lib/jfxrt.jar"));

        URL[] urls = new URL[libs.size()];
        for (int i = 0; i < libs.size(); ++i) {
            urls[i] = libs.get(i).toURI().toURL();
        }

        return new URLClassLoader(urls, Launcher.class.getClassLoader());
    }

    private static List<File> getLibs() {
        Properties config = new Properties();
        try (FileInputStream fis = new FileInputStream(new File(ClientUpdater.getHomeFolder(), "config"));) {
            config.load(fis);
            String str = config.getProperty("libs");
            // A missing `libs` key makes `str` null, so `split` throws, and the catch falls
            // through to listing the lib folder. For example, `libs=a.jar,b.jar` gives `lib/a.jar`
            // and `lib/b.jar` under the home folder, and spaces around commas stay in the names.
            String[] libNames = str.split(",");

            List<File> libFiles = new ArrayList<>(libNames.length);
            for (String libName : libNames) {
                libFiles.add(new File(ClientUpdater.getHomeFolder(), "lib/" + libName));
            }
            return libFiles;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 返回可修改的列表，调用方还会追加文件
        return new ArrayList<>(Arrays.asList(new File(ClientUpdater.getHomeFolder(), "lib"). listFiles()));
    }

    /**
     * For example, `repeat(". ", 3)` returns ". . . "; a count of zero or less returns an empty
     * string.
     */
    static String repeat(String str, int repeatTime) {
        if (repeatTime < 1) {
            return "";
        } else if (repeatTime == 1) {
            return str;
        } else {
            StringBuilder strBuilder = new StringBuilder(str.length() * (repeatTime) + 1);
            for (int i = 0; i < repeatTime; i++)
                strBuilder.append(str);
            return strBuilder.toString();
        }
    }

    private static void loadInit() {
        // 加载启动画面
        try {
            // With no splash configured, `getSplashScreen` returns null and `createGraphics`
            // throws. The catch leaves `graphics2D` null, so progress drawing is skipped.
            splashScreen = SplashScreen.getSplashScreen();
            graphics2D = splashScreen.createGraphics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadProgress(String msg) {
        if (graphics2D == null) {
            return;
        }
        // The Clear composite wipes a 500×100 area so old text does not show through;
        // `setPaintMode` then restores normal drawing before the new text is drawn.
        graphics2D.setComposite(AlphaComposite.Clear);
        graphics2D.fillRect(loadProgressX, loadProgressY, 500, 100);
        graphics2D.setPaintMode();
        graphics2D.setColor(new Color(0x17, 0x17, 0x17));
        graphics2D.drawString(msg, loadProgressX, loadProgressY + 20);

        // Pushes what was drawn on the overlay to the visible splash window.
        splashScreen.update();
    }


    public static boolean canStartCoolClient() {
        return fileLock != null;
    }

    /**
     * Releases the lock, then closes the stream, then closes the splash if it is still visible.
     * Calling it again releases nothing more, because an invalid lock and a closed stream ignore
     * another release or close.
     */
    public static void release() {
        if (fileLock != null) {
            try {
                fileLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (lockFileOutputStream != null) {
            try {
                lockFileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (splashScreen != null) {
            try {
                if (splashScreen != null && splashScreen.isVisible()) {
                    splashScreen.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
