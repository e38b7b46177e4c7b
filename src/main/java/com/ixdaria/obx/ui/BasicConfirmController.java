/*
 * Holds one answer shared between the Swing thread that confirms or cancels and a worker thread
 * blocked in waitForOption. Every access locks this object, and each change to a final answer
 * wakes the waiters.
 */
package com.ixdaria.obx.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The answer of a confirmation: UNKNOWN until the user answers, YES once confirm accepts the
 * input (Enter in the attached component confirms; isValid may refuse it), NO after cancel;
 * reset asks again. waitForOption blocks until there is an answer.
 */
public class BasicConfirmController
{
	public enum OPTION
	{
		YES, NO, UNKNOWN
	}

	private OPTION option = OPTION.UNKNOWN;

	public void attach(JComponent component)
	{
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter fire while focus is anywhere inside the
		// component, not only on the component itself.
		component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "confirm");
		component.getActionMap().put("confirm", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Runs on the Swing event thread, so waitForOption must be called from another
				// thread, or it would block the very thread that delivers this key.
				confirm();
			}
		});
	}

	/** Confirms when the input is valid; true when it was. */
	public synchronized boolean confirm()
	{
		// A refused input leaves the answer as it was and wakes nobody.
		if (!isValid())
		{
			return false;
		}
		option = OPTION.YES;
		notifyAll();
		return true;
	}

	public synchronized void cancel()
	{
		option = OPTION.NO;
		notifyAll();
	}

	public synchronized void reset()
	{
		// No notifyAll here: UNKNOWN is not an answer, so any waiter would only go back to sleep.
		option = OPTION.UNKNOWN;
	}

	public synchronized OPTION getOption()
	{
		return option;
	}

	public synchronized OPTION waitForOption() throws InterruptedException
	{
		// The loop checks again after each wakeup, which covers spurious wakeups and a reset that
		// lands between the notify and this thread taking the lock back.
		while (option == OPTION.UNKNOWN)
		{
			wait();
		}
		return option;
	}

	/** Whether the input may be confirmed (a subclass checks it and tells the user why not). */
	protected boolean isValid()
	{
		return true;
	}
}
