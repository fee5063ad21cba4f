/*
 * Replacement for org.stringtree.json.JSONWriter, which no registry serves: hands the work on to Gson.
 */
package org.stringtree.json;

import com.google.gson.Gson;

public class JSONWriter {

	public String write(Object value) {
		return new Gson().toJson(value);
	}
}
