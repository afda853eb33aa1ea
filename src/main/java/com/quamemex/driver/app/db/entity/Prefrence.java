/*
 * Holds one port string in a static field shared by the whole process.
 */
package com.quamemex.driver.app.db.entity;

public class Prefrence {
	
	private static String port;

	public  static String getPort() {
		return port;
	}

	public  static void setPort(String port) {
		Prefrence.port = port;
	}

}
