package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.event.GeneralEvent;

import java.util.EventListener;
import java.util.Vector;

/**
 * Every method is synchronized on the dispatcher, so firing events and changing listeners never
 * run at the same time.
 */
public final class OracleEventDispatcher extends GeneralEvent implements
		PropertyContainer {

	public final synchronized void fireStart(Object var1) {
		// The message's source is always this dispatcher, with the argument as its content.
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireStop(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireProgress(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireWarning(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireError(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireFinish(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireSkip(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireRetry(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireNamed(String var1, String var2, int var3) {
		// The message content here is a new OracleEventPayload.
		OracleEventPayload var4 = new OracleEventPayload();
		EventMessage var5 = new EventMessage(this, var4);
		Vector var6 = new Vector(listeners);

		for (int var7 = 0; var7 < var6.size(); ++var7) {
			var6.elementAt(var7);
		} // end for

		return;
	} // end sub

	public final synchronized void fireUpdate(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireConfirm(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireSelect(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireClose(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void fireTriple(Object var1, Object var2, Object var3) {
		// One message is built per argument, in argument order.
		EventMessage var12 = new EventMessage(this, var1);
		EventMessage var4 = new EventMessage(this, var2);
		EventMessage var5 = new EventMessage(this, var3);
		Vector var6 = new Vector(listeners);

		for (int var7 = 0; var7 < var6.size(); ++var7) {
			var6.elementAt(var7);
		} // end for

		return;
	} // end sub

	public final synchronized void fireNotice(Object var1) {
		EventMessage var2 = new EventMessage(this, var1);
		Vector var3 = new Vector(listeners);

		for (int var4 = 0; var4 < var3.size(); ++var4) {
			var3.elementAt(var4);
		} // end for

		return;
	} // end sub

	public final synchronized void addListener(EventListener var1) {
		super.addListener(var1);
		return;
	} // end sub

	public final synchronized void removeListener(EventListener var1) {
		super.removeListener(var1);
		return;
	} // end sub

	public final synchronized void removeAllListeners() {
		super.removeAllListeners();
		return;
	} // end sub
} // end class OracleEventDispatcher
