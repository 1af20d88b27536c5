/*
 * Offers operating-system checks plus two values fixed once when the class loads. The client
 * version is the first line of the `/version` classpath resource. The support phone number is
 * parsed from an HTTP response. A failure in either step keeps its default, and the network
 * request runs inside class loading, so the first use of this class waits for it.
 */
package com.bravanex.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class OSInfo {

    static String clientVersion = "";

    static String contactTel = "400-0000-000";

    static {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(OSInfo.class.getResourceAsStream("/version")))) {
            clientVersion = reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String contactStr = HttpUtils.sendGet("http://client.example/client/getContact", null);
            // The non-greedy group takes the first `"CONTACT_TEL":"…"` value up to the next quote.
            // If there is no match, `group` throws, the exception is swallowed, and the default
            // number stays.
            Matcher matcher = Pattern.compile("\"CONTACT_TEL\":\"(.*?)\"").matcher(contactStr);
            matcher.find();
            contactTel = matcher.group(1);
        } catch (Exception e) {
        }
    }

    private OSInfo() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static boolean isMac() {
        return System.getProperty("os.name").startsWith("Mac");
    }

    public static boolean isMacSogou() {
        if (OSInfo.isMac()) {
            return Files.exists(Paths.get("/", "Library", "Input Methods", "SogouInput.app"));
        }
        return false;
    }

    public static String getVersion() {
        return clientVersion;
    }

    public static String getContact() {
        return contactTel;
    }

    public static void addDock() {
        ScriptEngineManager factory = new ScriptEngineManager();
        // Evaluates the bundled `mac.js`; if no JavaScript engine is available, `script` is null,
        // the resulting exception is caught, and the dock setup is skipped.
        ScriptEngine script = factory.getEngineByName("javascript");
        try (Reader reader = new BufferedReader(new InputStreamReader(OSInfo.class.getResourceAsStream("/mac.js")))) {
            script.eval(reader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
