/*
 * Holds a skin's name, path, jar file, description and light level; the constructor sets the first
 * three, leaving description null and light level 0 until set.
 */
package com.peltaren.core;

import java.util.jar.JarFile;

public class Skin {

	private String name;
	private String path;
	private String description;
	private int lightLevel;
	private JarFile jarFile;
	
	public 	Skin(String name, String path, JarFile jarFile) {
		this.name=name;
		this.path=path;
		this.jarFile=jarFile;
	}
	
	public void setName(String name) { this.name=name; }
	public void setJarFile(JarFile jarFile) { this.jarFile=jarFile; }
	public void setPath(String path) { this.path=path; }
	public void setDescription(String description) { this.description=description; }
	/**
	 * Only level is stored; where has no effect on state.
	 */
	public void setLightLevel(int level, int where) { this.lightLevel=level; }
	public String getName() { return this.name; }
	public String getPath() { return this.path; }
	public JarFile getJarFile() { return this.jarFile; }
	public String getDescription() { return this.description; }
	public int getLightLevel() { return this.lightLevel; }
	
	
	
	
}
