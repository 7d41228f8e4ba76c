/*
 * Shows a borderless window with an image above a white one-line status label; the constructor
 * lays both out, sizes the window and centers it, and setMessage later changes the status text.
 */
package com.briteria.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

public class SplashScreen extends JWindow {

    private JLabel msg;

    public SplashScreen(URL imgURL) {
        JLabel splash = new JLabel(new ImageIcon(imgURL));
        // A single space gives the label a text height, so the status row gets room when pack()
        // sizes the window.
        msg = new JLabel(" ");
        msg.setOpaque(true);
        msg.setBackground(Color.WHITE);

        getContentPane().add(splash, BorderLayout.CENTER);
        getContentPane().add(msg, BorderLayout.PAGE_END);

        pack();
        UIUtils.centerWindow(this);
    }

    public void setMessage(String message) {
        msg.setText(message);
    }
}
