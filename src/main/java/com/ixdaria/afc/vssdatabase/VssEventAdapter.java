/*
 * Abstract listener whose every callback has an empty body, so a subclass overrides only the
 * callbacks it needs. It declares twenty-seven event callbacks that take an Event and eight tick
 * callbacks that take no argument.
 */
package com.ixdaria.afc.vssdatabase;

import com.ixdaria.afc.event.Event;

import java.util.EventListener;

/**
 * Implementing the EventListener marker interface lets instances be used wherever a
 * java.util.EventListener is expected. The class is abstract although it declares no abstract
 * method, so it can only be used through a subclass.
 */
public abstract class VssEventAdapter implements EventListener {
	public void onEvent1(Event e) {
	}
	
	public void onEvent2(Event e) {
	}
	
	public void onEvent3(Event e) {
	}
	
	public void onEvent4(Event e) {
	}
	
	public void onTick1() {
	}
	
	public void onEvent5(Event e) {
	}
	
	public void onEvent6(Event e) {
	}
	
	public void onEvent7(Event e) {
	}
	
	public void onEvent8(Event e) {
	}
	
	public void onEvent9(Event e) {
	}
	
	public void onEvent10(Event e) {
	}
	
	public void onEvent11(Event e) {
	}
	
	public void onTick2() {
	}
	
	public void onEvent12(Event e) {
	}
	
	public void onTick3() {
	}
	
	public void onEvent13(Event e) {
	}
	
	public void onTick4() {
	}
	
	public void onTick5() {
	}
	
	public void onEvent14(Event e) {
	}
	
	public void onTick6() {
	}
	
	public void onTick7() {
	}
	
	public void onTick8() {
	}
	
	public void onEvent15(Event e) {
	}
	
	public void onEvent16(Event e) {
	}
	
	public void onEvent17(Event e) {
	}
	
	public void onEvent18(Event e) {
	}
	
	public void onEvent19(Event e) {
	}
	
	public void onEvent20(Event e) {
	}
	
	public void onEvent21(Event e) {
	}
	
	public void onEvent22(Event e) {
	}
	
	public void onEvent23(Event e) {
	}
	
	public void onEvent24(Event e) {
	}
	
	public void onEvent25(Event e) {
	}
	
	public void onEvent26(Event e) {
	}
	
	public void onEvent27(Event e) {
	}
}
