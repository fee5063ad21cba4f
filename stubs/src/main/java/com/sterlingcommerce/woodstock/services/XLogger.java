/*
 * Stand-in for the workflow engine's service logger: writes to standard error.
 */
package com.sterlingcommerce.woodstock.services;

public class XLogger {

	private final String name;

	public XLogger(String className, String serviceName) {
		name = className + "/" + serviceName;
	}

	public void logException(String message, Throwable e) {
		System.err.println("[" + name + "] " + message);
		e.printStackTrace();
	}
}
