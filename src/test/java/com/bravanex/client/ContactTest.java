/*
 * Checks that OSInfo.getContact, the error dialog of MessageUtils and AboutDialog show the support
 * number fetched over HTTP. A loopback HttpServer answers /client/getContact with the JSON held in
 * answer. The http.proxyHost and http.proxyPort properties route the client's requests to that
 * server whatever host the URL names. Each class is loaded through Fresh so that its static start
 * reruns with the current answer and proxy.
 */
package com.bravanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The support number, served to OSInfo as the contact server would through the proxy settings. */
public class ContactTest {

	private static final String NUMBER = "400-1111-222";
	private static HttpServer server;
	/**
	 * Volatile because the server's handler thread reads what the test thread writes.
	 */
	private static volatile String answer;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system choose a free port, which serveTheNumber reads back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/client/getContact", exchange -> {
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(body);
			}
		});
		server.start();
	}

	@Before
	public void serveTheNumber() {
		answer = "{\"CONTACT_TEL\":\"" + NUMBER + "\"}";
		proxyTo(server.getAddress().getPort());
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static String contact() throws Exception {
		return (String) Fresh.load("OSInfo").getMethod("getContact").invoke(null);
	}

	@Test
	public void contactIsTheServedNumberElseTheDefault() throws Exception {
		assertEquals(NUMBER, contact());

		// A reply without CONTACT_TEL, and then a proxy port with nothing listening, must each
		// fall back to the default number.
		answer = "{\"CODE\":\"0\"}";
		assertEquals("400-0000-000", contact());

		// The socket is closed when the try ends, leaving a port that refuses connections.
		try (ServerSocket closed = new ServerSocket(0)) {
			proxyTo(closed.getLocalPort());
		}
		assertEquals("400-0000-000", contact());
	}

	@Test
	public void errorMessageShowsTheMessageWithTheServedNumber() throws Exception {
		final Method show = Fresh.load("MessageUtils").getMethod("showErrorMessage", String.class, String.class);
		// showErrorMessage blocks while its modal dialog is open, so it runs on another thread.
		// Meanwhile this thread polls Window.getWindows every 100 ms, up to 100 times, for a
		// showing JDialog.
		Thread thread = new Thread(() -> {
			try {
				show.invoke(null, "title", "message");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.start();
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			TimeUnit.MILLISECONDS.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					dialog = (JDialog) window;
				}
			}
		}
		assertNotNull(dialog);
		// The JOptionPane is the dialog's first content component; its message must begin with the
		// given text and end with the served number.
		String shown = ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage().toString();
		assertTrue(shown, shown.startsWith("message") && shown.endsWith(NUMBER));
		dialog.dispose();
		// Disposing the dialog must let the blocked call return within 10 s.
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void aboutDialogShowsTheVersionAndTheServedNumber() throws Exception {
		// newInstance builds the dialog without showing it; its JLabel texts must include the
		// version line and the number.
		JDialog about = (JDialog) Fresh.load("AboutDialog").newInstance();
		List<String> texts = new ArrayList<>();
		for (Component component : about.getContentPane().getComponents()) {
			if (component instanceof JLabel) {
				texts.add(((JLabel) component).getText());
			}
		}
		about.dispose();
		assertTrue(texts.toString(), texts.contains("ExampleApp  v1") && texts.contains(NUMBER));
	}
}
