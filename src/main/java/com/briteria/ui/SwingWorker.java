package com.briteria.ui;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a worker thread, then finished() on the event thread.
 * Given a component, shows the wait cursor on it while it works.
 */
public abstract class SwingWorker {

	private Object value;
	private Thread thread;
	private Component component;

	public SwingWorker() {
	}

	public SwingWorker(Component component) {
		this.component = component;
	}

	/** Computes the value, on the worker thread */
	public abstract Object construct();

	/** Called on the event thread when construct() has returned */
	public void finished() {
	}

	protected synchronized Object getValue() {
		return value;
	}

	private synchronized void setValue(Object value) {
		this.value = value;
	}

	public void interrupt() {
		Thread t = thread;
		if (t != null) t.interrupt();
	}

	/** Waits for construct() to return and gives its value */
	public Object get() {
		Thread t = thread;
		while (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
			t = thread;
		}
		return getValue();
	}

	public void start() {
		final GlassPane glassPane = (component == null) ? null : GlassPane.mount(component, true);
		if (glassPane != null) glassPane.setVisible(true);
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					setValue(construct());
				} finally {
					thread = null;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (glassPane != null) glassPane.setVisible(false);
							finished();
						}
					});
				}
			}
		});
		thread.start();
	}
}
