/*
 * Plain holder for one workflow job's routing, action identity and parameters; its public fields
 * have no logic.
 */
package com.draviria.amf.bpexec;

import java.util.Map;
import java.util.UUID;

public class WFJob {

	public String error;
	public String sender;
	public String receiver;
	public String msgType;
	public String userType;
	public UUID actionId;
	public String actionName;
	public String actionType;
	public Map<String, String> actionParms;
	
}
