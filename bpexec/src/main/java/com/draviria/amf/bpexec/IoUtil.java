package com.draviria.amf.bpexec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {

	/**
	 * Closes a ResultSet, Statement, Connection or Writer; null is skipped and a failure to close
	 * is logged.
	 */
	public static void close(AutoCloseable resource) {
		if (resource == null)
			return;
		try {
			resource.close();
		} catch (Exception e) {
			AmfLogger.getLogger().warning(new StringBuilder("close failed: ").append(e.getMessage()).toString());
		}
	}

	/**
	 * Copies every byte, then closes both streams.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			in.transferTo(out);
		} finally {
			close(in);
			close(out);
		}
	}
}
