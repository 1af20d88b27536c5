package com.bravanex.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private String name = "ExampleApp";
	private String tel = "400-0000-000";
	private String url = "www.exampleapp.example";
	private String copyright = "Copyright © 2016 ExampleApp. All rights reserved.";

	public AboutDialog() {
		setResizable(false);
		// With a null layout every child needs explicit bounds, which initView sets with
		// setBounds; a child without bounds would have zero size and not show.
		getContentPane().setLayout(null);
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		initView();
	}

	private void initView() {
		String telStr = OSInfo.getContact();
		// Falls back to the built-in default number when OSInfo returns null or an empty string.
		tel = (telStr != null && !telStr.equals("")) ? telStr : tel;
		ImageIcon imageIcon = new ImageIcon(AboutDialog.class.getResource("/images/icon.png"));
		ImagePanel logoPanel = new ImagePanel(imageIcon.getImage());
		JLabel nameLabel = new JLabel();
		JLabel telLabel = new JLabel();
		JLabel homepageLabel = new JLabel();
		JLabel copyrightLabel = new JLabel();
		// An x of 150 plus half the 64-pixel width gives 182, which puts the logo near the middle
		// of the 365-pixel-wide dialog.
		logoPanel.setBounds(150, 20, 64, 64);
		nameLabel.setText(name + "  v" + OSInfo.getVersion());
		nameLabel.setHorizontalAlignment(JLabel.CENTER);
		nameLabel.setBounds(0, 95, 365, 30);
		telLabel.setText(tel);
		telLabel.setHorizontalAlignment(JLabel.CENTER);
		telLabel.setBounds(0, 130, 365, 30);
		homepageLabel.setText(url);
		homepageLabel.setForeground(new Color(0, 98, 255));
		homepageLabel.setHorizontalAlignment(JLabel.CENTER);
		homepageLabel.setBounds(0, 160, 365, 30);
		// A click opens a fixed address through CommonUtils, whatever text the label shows.
		homepageLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				CommonUtils.openDefaultBrowser("http://www.exampleapp.example/");
			}
		});
		copyrightLabel.setText(copyright);
		copyrightLabel.setHorizontalAlignment(JLabel.CENTER);
		copyrightLabel.setBounds(0, 185, 365, 30);
		// add
		getContentPane().add(logoPanel);
		getContentPane().add(nameLabel);
		getContentPane().add(telLabel);
		getContentPane().add(homepageLabel);
		getContentPane().add(copyrightLabel);
		setTitle(name);
		setSize(365, 235);
		setLocationRelativeTo(null);
	}

	private static class ImagePanel extends JPanel {
		private static final long serialVersionUID = 1L;

		private Image img;

		public ImagePanel(Image img) {
			this.img = img;
			setSize(64, 64);
		}

		@Override
		public void paintComponent(Graphics g) {
			// Stretches the image to the panel's current size, which the constructor sets to 64 by
			// 64.
			g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
		}
	}
}
