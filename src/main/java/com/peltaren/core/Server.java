/*
 * Holds one server entry's id, ports, host details and active flag as plain get and set pairs; the
 * login path reads the name, IP and SSL port from a randomly chosen entry to open its connection.
 */
package com.peltaren.core;

public class Server {
	
	private int serverId;
	/**
	 * A plain port and an SSL port are kept apart; the login path shown connects using only the
	 * SSL port.
	 */
	private int serverPort;
	private int SSLPort;
	private boolean active;
	private String description;
	private String hostname;
	private String name;
	private String ip;
	
	
	public void setName(String name) { this.name=name; }
	public void setActive(boolean active) { this.active=active; }
	public void setServerId(int id) { this.serverId=id; }
	public void setServerPort(int port) { this.serverPort=port; }
	public void setSSLPort(int port) { this.SSLPort=port; }
	public void setDescription(String desc) { this.description=desc; }
	public void setHostname(String hostName) { this.hostname=hostName; }
	public void setIP(String ip) { this.ip=ip; }
	
	public int getServerId() { return this.serverId; }
	public int getServerPort() { return this.serverPort; }
	public int getSSLPort() { return this.SSLPort; }
	public String getName() { return name; }
	public boolean getActive() { return active; }
	public String getDescription() { return description; }
	public String getHostname() { return hostname; }
	public String getIP() { return this.ip; }
	
}
