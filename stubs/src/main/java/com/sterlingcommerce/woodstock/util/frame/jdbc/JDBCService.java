/*
 * Stand-in for the workflow engine's connection pools: each call opens a connection for the named
 * pool from the settings <pool>.url, <pool>.user and <pool>.password in jdbc.properties, where a
 * system property of the same name takes precedence. As from a pool, auto-commit is off.
 */
package com.sterlingcommerce.woodstock.util.frame.jdbc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class JDBCService {

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = JDBCService.class.getResourceAsStream("/jdbc.properties")) {
			SETTINGS.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static String setting(String key) {
		return System.getProperty(key, SETTINGS.getProperty(key));
	}

	public static Connection getConnection(String pool) throws SQLException {
		String url = setting(pool + ".url");
		if (url == null)
			throw new SQLException("no settings for pool [" + pool + "]");
		Connection con = DriverManager.getConnection(url, setting(pool + ".user"), setting(pool + ".password"));
		con.setAutoCommit(false);
		return con;
	}
}
