/*
 * Draws a translucent white shield over its area, a ring of dots whose shading turns one step on
 * each tick of a Swing timer, and an optional line of text below the ring. start shows the panel
 * and starts the timer. stop halts the timer and hides the panel, while interrupt only halts the
 * rotation.
 */
package com.briteria.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A glass pane that shades the window and turns a ring of bars above a text while
 * something is being done.
 */
public class InfiniteProgressPanel extends JComponent {

	private String text;
	private final int barsCount;
	private final float shield;
	private int step;
	private final Timer timer;

	/**
	 * @param rampDelay the delay before the animation shows, in milliseconds
	 */
	public InfiniteProgressPanel(String text, int barsCount, float shield, float fps, int rampDelay) {
		this.text = text;
		this.barsCount = barsCount;
		this.shield = shield;
		// The interval is 1000 / fps milliseconds, 66 for 15 fps. barsCount must be at least 1,
		// since the tick divides by it.
		timer = new Timer((int) (1000 / fps), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				step = (step + 1) % InfiniteProgressPanel.this.barsCount;
				repaint();
			}
		});
		// The first tick waits rampDelay milliseconds; until then the ring stays still.
		timer.setInitialDelay(rampDelay);
		// keep the mouse from reaching the window below
		addMouseListener(new MouseAdapter() {
		});
	}

	public void setText(String text) {
		this.text = text;
		repaint();
	}

	public void start() {
		setVisible(true);
		timer.start();
	}

	public void stop() {
		timer.stop();
		setVisible(false);
	}

	public void interrupt() {
		timer.stop();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// shield is the white shade's alpha and must lie between 0 and 1.
		g2.setColor(new Color(1f, 1f, 1f, shield));
		g2.fillRect(0, 0, getWidth(), getHeight());
		int cx = getWidth() / 2, cy = getHeight() / 2;
		for (int i = 0; i < barsCount; i++) {
			double angle = 2 * Math.PI * i / barsCount;
			// The dot at index step is lightest and the following dots get darker. With 12 dots,
			// offsets 0, 6 and 11 give shades 220, 130 and 55.
			int shade = 220 - 180 * ((i + barsCount - step) % barsCount) / barsCount;
			g2.setColor(new Color(shade, shade, shade));
			// Each dot is 10 pixels wide and centred on a circle of radius 30 around the panel's
			// centre.
			g2.fillOval(cx + (int) (30 * Math.cos(angle)) - 5, cy + (int) (30 * Math.sin(angle)) - 5, 10, 10);
		}
		if (text != null) {
			g2.setColor(Color.BLACK);
			int width = g2.getFontMetrics().stringWidth(text);
			g2.drawString(text, cx - width / 2, cy + 60);
		}
		g2.dispose();
	}
}
