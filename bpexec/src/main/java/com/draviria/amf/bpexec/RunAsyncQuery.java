/*
 * Executes the string given to setQuery through CrdbQueryUtil when run.
 */
package com.draviria.amf.bpexec;

public class RunAsyncQuery 	implements Runnable {
	private String query;
	void setQuery(String q) {
		this.query = q;
	}
	@Override
	public void run() {
		CrdbQueryUtil.run(query);
	}	
}
