/*
 * Returns a JDBC connection from the pool the caller names, through JDBCService, and holds a
 * shared UTC calendar.
 */
package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.util.frame.jdbc.JDBCService;

import java.sql.Connection;
import java.util.Calendar;
import java.util.TimeZone;

public class CrdbManager {

	public static final Calendar tzUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	public Connection getConnection(String connectionPool) throws Exception {
		return JDBCService.getConnection(connectionPool);
	}
}
