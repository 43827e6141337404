/*
 * Holds a named container's interact and other timestamps in volatile fields plus an AtomicInteger
 * counter; accessors ignore their array argument, and setters read the new value from oo[0] as a
 * boxed long.
 */
package it.jalvedex.anticheat;

import java.util.concurrent.atomic.AtomicInteger;

public class ContainerState {
	private final String name;
	private final AtomicInteger counter = new AtomicInteger();
	
	volatile long lastInteract;
	volatile long lastOther;

	public ContainerState(String name) {
		this.name = name;
	}

	public long getLastInteract(Object[] oo) {
		return this.lastInteract;
	}

	public void setLastInteract(Object[] oo) {
		this.lastInteract = (long) oo[0];
	}

	public long getLastOther(Object[] oo) {
		return this.lastOther;
	}

	public void setLastOther(Object[] oo) {
		this.lastOther = (long) oo[0];
	}

	public AtomicInteger getCounter(Object[] oo) {
		return counter;
	}

	public String getName(Object[] oo) {
		return name;
	}
}
