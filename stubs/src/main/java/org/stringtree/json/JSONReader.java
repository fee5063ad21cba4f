/*
 * Replacement for org.stringtree.json.JSONReader, which no registry serves: hands the work on to
 * Gson. An object becomes a Map, an array a List, a string a String.
 */
package org.stringtree.json;

import com.google.gson.Gson;

public class JSONReader {

	public Object read(String text) {
		return new Gson().fromJson(text, Object.class);
	}
}
