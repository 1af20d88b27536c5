/*
 * Stand-in for the client application, com.bravanex.client.CoolClient, which is not part of this
 * project. stubs/start.sh builds it into its own jar in the install folder's lib/, and Launcher
 * loads it from there. It has only the members that Launcher calls: one window with an About
 * button (the project's AboutDialog, as the client opens it) and a Restart button (the hook that
 * rsc received); main returns when the window is closed.
 */
package com.bravanex.client;

import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class CoolClient {

	private static volatile boolean initial = false;
	private static volatile Runnable restart;

	public static boolean isInitial() {
		return initial;
	}

	public static void rsc(Runnable runnable) {
		restart = runnable;
	}

	public static void main(String[] args) throws Exception {
		final CountDownLatch closed = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("CoolClient (stand-in)");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.getContentPane().setLayout(new FlowLayout());
			JButton about = new JButton("About");
			about.addActionListener(e -> new AboutDialog().setVisible(true));
			JButton restartButton = new JButton("Restart");
			restartButton.addActionListener(e -> restart.run());
			frame.getContentPane().add(about);
			frame.getContentPane().add(restartButton);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					closed.countDown();
				}
			});
			frame.setSize(360, 200);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
		initial = true;
		closed.await();
	}
}
