/*
 * Runs one SQL statement against the crdbPool connection pool and returns the result as a list of
 * maps. Parameters are bound by position, with conversions for time and UUID values. A statement
 * starting with select yields one map per row, keyed by column name; any other statement yields a
 * single map holding its update count under "count". run commits each statement by autocommit,
 * while run2 keeps the pool's commit mode and calls commit afterwards. Any failure is printed and
 * rethrown unchecked, and the result set, statement and connection are closed in that order either
 * way.
 */
package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.util.frame.jdbc.JDBCService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.postgresql.util.PGobject;

public class CrdbQueryUtil {

	/**
	 * Passed to setTimestamp so the driver reads each bound timestamp as UTC rather than in the
	 * JVM's default zone.
	 */
	public static final Calendar tzUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	public static List<Map<String, Object>> run(String sql, Object... parms) {
		List<Map<String, Object>> list = new ArrayList<>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = JDBCService.getConnection("crdbPool");
			con.setAutoCommit(true);
			ps = con.prepareStatement(sql);
			for (int i = 0; i < parms.length; i++) {
				if (parms[i] instanceof OffsetDateTime) {
					AmfLogger.getLogger().info("OffsetDateTime value:" + parms[i].toString());
					// Only the instant survives: two OffsetDateTime values with different offsets
					// for the same moment bind the same epoch milliseconds.
					Timestamp ts = new Timestamp(((OffsetDateTime) parms[i]).toInstant().toEpochMilli());
					ps.setTimestamp(i+1, ts, tzUTC);
				} else if (parms[i] instanceof UUID) {
					AmfLogger.getLogger().info("UUID value:" + parms[i].toString());
					// Wrapped as a PGobject of type uuid so the server receives a uuid value
					// rather than text.
					PGobject toInsertUUID = new PGobject();
					toInsertUUID.setType("uuid");
					if (parms[i] != null)
					{
						toInsertUUID.setValue(parms[i].toString());

						ps.setObject(i + 1, toInsertUUID);
					} else {
						ps.setObject(i + 1, parms[i]);
					}
				} else {
					ps.setObject(i+1, parms[i]);
				}
			}
			// The check is made on the raw text, so a select preceded by whitespace or a comment
			// goes through executeUpdate.
			if (sql.toLowerCase().startsWith("select")) {
				rs = ps.executeQuery();
				while (rs.next()) {
					Map<String, Object> map = new HashMap<>();
					ResultSetMetaData mdata = rs.getMetaData();
					for (int j=1;j<=mdata.getColumnCount();j++) {
						String key = mdata.getColumnName(j);
						// If two columns share a name, the later column's value replaces the
						// earlier one in the row map.
						map.put(key, rs.getObject(j));
					}
					list.add(map);
				}
			}  else {
				Map<String, Object> map = new HashMap<>();
				Integer count = ps.executeUpdate();
				map.put("count", count);
				list.add(map);
			}

		} catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			IoUtil.close(rs);
			IoUtil.close(ps);
			IoUtil.close(con);
		}
		return list;
	}

	public static List<Map<String, Object>> run2(String sql, Object... parms) {
		List<Map<String, Object>> list = new ArrayList<>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = JDBCService.getConnection("crdbPool");
			ps = con.prepareStatement(sql);
			for (int i = 0; i < parms.length; i++) {
				if (parms[i] instanceof OffsetDateTime) {
					AmfLogger.getLogger().info("OffsetDateTime value:" + parms[i].toString());
					Timestamp ts = new Timestamp(((OffsetDateTime) parms[i]).toInstant().toEpochMilli());
					ps.setTimestamp(i+1, ts, tzUTC);
				} else if (parms[i] instanceof UUID) {
					AmfLogger.getLogger().info("UUID value:" + parms[i].toString());
					PGobject toInsertUUID = new PGobject();
					toInsertUUID.setType("uuid");
					if (parms[i] != null)
					{
						toInsertUUID.setValue(parms[i].toString());

						ps.setObject(i + 1, toInsertUUID);
					} else {
						ps.setObject(i + 1, parms[i]);
					}
				} else {
					ps.setObject(i+1, parms[i]);
				}
			}
			if (sql.toLowerCase().startsWith("select")) {
				rs = ps.executeQuery();
				while (rs.next()) {
					Map<String, Object> map = new HashMap<>();
					ResultSetMetaData mdata = rs.getMetaData();
					for (int j=1;j<=mdata.getColumnCount();j++) {
						String key = mdata.getColumnName(j);
						map.put(key, rs.getObject(j));
					}
					list.add(map);
				}
			}  else {
				Map<String, Object> map = new HashMap<>();
				Integer count = ps.executeUpdate();
				map.put("count", count);
				list.add(map);
			}
			con.commit();
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			IoUtil.close(rs);
			IoUtil.close(ps);
			IoUtil.close(con);
		}
		return list;
	}
}
