package com.peltaren.core;

/**
 * An antenna of the radio server; its combo names the antennas that come with it ("n:n:...").
 */
public class Antenna {
	private String combo;
	private boolean isOwner = false;

	public Antenna(String combo) {
		this.combo = combo;
	}

	public void setIsOwner(boolean isOwner) { this.isOwner = isOwner; }
	public String getCombo() { return combo; }
}
