/*
 * Parses a multi-line status report into a key-to-value map and skips the report's first line. On
 * each other line, the text before the first ": " becomes the key and the next piece becomes the
 * value.
 */
package com.draviria.amf.bpexec;

import java.util.HashMap;

public class CDUtil {

	public static HashMap<String, String> extractInfo(String statusInfo) {
		HashMap<String, String> hm = new HashMap<>();
		String outStr[] = statusInfo.split("\n");
		int count = 0;
		for (String str : outStr) {
			// Skip First Line
			if (++count == 1)
				continue;
			try {
				str = str.trim();
				if (str.startsWith("Session Id:")) {
					hm.put("Session Id", str.substring("Session Id:".length()));
				} else if (str.startsWith("DDSN: ") || str.startsWith("DSYO: ")) {
					extractToken(hm, str);
				} else {
					// A line over 40 characters that contains ": " is taken as two pairs side by
					// side. A line with no ": " throws in extractToken and is only logged.
					if (str.length() > 40 && str.split(": ").length >= 2) {
						addTokens(hm, str);
					} else {
						extractToken(hm, str);
					}
				}
			} catch (Exception ex) {
				AmfLogger.getLogger().severe(new StringBuilder(str).append(" : ").append(ex).append("\n").append(StringUtil.getString(ex.getStackTrace())).toString());
				continue;
			}
		}

		return hm;
	}

	public static void addTokens(HashMap<String, String> hm, String str) {
		// Splits at the midpoint and drops the character there: a 50-character line gives
		// characters 0-24 and 26-49.
		int len = str.length() / 2;
		extractToken(hm, str.substring(0, len));
		extractToken(hm, str.substring(len + 1));
	}
	
	public static void extractToken(HashMap<String, String> hm, String str) {
		AmfLogger.getLogger().info(new StringBuilder("Extrcting Tokens for -->").append(str).append(" => ").append(str.length()).toString());
		String[] outToken = str.split(": ");
		// A later line with the same key overwrites the earlier value.
		hm.put(outToken[0].trim(), outToken[1].trim());
		AmfLogger.getLogger().info(new StringBuilder(outToken[0].trim()).append(" : ").append(outToken[1].trim()).toString());
	}
	
}
