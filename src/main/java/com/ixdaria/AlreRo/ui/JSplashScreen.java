/*
 * One window is shared through static fields. show creates it on first use, under the class lock,
 * then queues the text change and display on the Swing event thread. hide clears the field and
 * queues dispose, so the next show builds a fresh window. In a headless JVM show does nothing.
 */
package com.ixdaria.AlreRo.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The small window with a progress text shown while the client starts (licence and update checks).
 */
public final class JSplashScreen
{
	private static JWindow window;
	private static JLabel label;

	private JSplashScreen()
	{
	}

	public static synchronized void show(String text)
	{
		if (java.awt.GraphicsEnvironment.isHeadless())
		{
			return;
		}
		if (window == null)
		{
			window = new JWindow();
			label = new JLabel(text, JLabel.CENTER);
			// Pads the text by 30 pixels above and below and 40 at the sides.
			label.setBorder(BorderFactory.createEmptyBorder(30, 40, 30, 40));
			window.getContentPane().add(label, BorderLayout.CENTER);
		}
		// The queued task runs later, after hide may have cleared the fields; local copies keep it
		// on the window it was meant for.
		final JWindow w = window;
		final JLabel l = label;
		SwingUtilities.invokeLater(() -> {
			l.setText(text);
			w.pack();
			w.setLocationRelativeTo(null);
			w.setVisible(true);
		});
	}

	public static synchronized void hide()
	{
		if (window != null)
		{
			final JWindow w = window;
			window = null;
			// invokeLater tasks run in order, so a show followed by hide still displays first and
			// then disposes.
			SwingUtilities.invokeLater(w::dispose);
		}
	}
}
