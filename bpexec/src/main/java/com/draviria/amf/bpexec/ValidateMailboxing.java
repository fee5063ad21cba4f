/*
 * Records the result of a mailbox delivery in the database, using message id, status, status text
 * and action id from the AMFMessage workflow content. It links a new session to the message, opens
 * the session, updates the message status and can_requeue flag, writes one event, marks the
 * message's deliveries locked and deleted, and closes the session. A status of Completed or
 * Mailboxed, in any letter case, counts as success, with can_requeue true and a Completed event.
 * Any other status gives can_requeue false and a Failed event. AMF/DB/Status mirrors that outcome,
 * and an exception sets Failed and is rethrown.
 */
package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.sql.Timestamp;
import java.util.UUID;

public class ValidateMailboxing {
	
	/**
	 * The placeholders bind in the order status, status_time, can_requeue, message_id, matching
	 * the arguments in messageUpdateSQL.
	 */
	private static final String UPDATE_MESSAGE = "update amf_message set status=?, status_time=?, can_requeue=? where message_id=?";
	private static final String SERVICE_USER = "mailbox";
	private static final String INSERT_SESSION_START = "insert into amf_session (session_id, session_start, status, create_time, created_by, username, workflow_name, instance_id) values (?, ?, ?, ?, ?, ?, ?, ?)" ;
	private static final String UPDATE_SESSION_END = "update amf_session set session_end=?, status=? where session_id=?";
	/**
	 * rel_type is fixed to 'Input', leaving five placeholders.
	 */
	private static final String INSERT_SESSION_REL = "insert into amf_session_rel (relation_id, session_id, message_id, rel_type, create_time, created_by) values (?, ?, ?, 'Input', ?, ?)";
	private static final String INSERT_EVENT = "insert into amf_event (event_id, session_id, message_id, status, text, create_time, created_by, action_id) values (?, ?, ?, ?, ?, ?, ?, ?)";				

	public static void execute(WorkFlowContext wfc)
	{
		try
    	{
			// objects
        	String messageId = (String)wfc.getWFContent("AMFMessage/messageid/text()");
        	UUID sessionId = UUID.randomUUID();
        	String instanceId = (String)wfc.getWFContent("AMF/InstanceId/text()");
        	String status = (String)wfc.getWFContent("AMFMessage/status/text()");
        	String statusText = (String)wfc.getWFContent("AMFMessage/StatusText/text()");
        	String actionId = (String)wfc.getWFContent("AMFMessage/actionid/text()");
        	String bpname = (String)wfc.getWFContent("AMF/BPName");
	    		
    		// record relation
        	sessionRelateSQL(sessionId, UUID.fromString(messageId), SERVICE_USER);
        	
        	// start session
        	sessionStartSQL(sessionId, "Started", SERVICE_USER, SERVICE_USER, bpname, instanceId);
	    	
        	// update message with status
        	if(status.equalsIgnoreCase("Completed") || status.equalsIgnoreCase("Mailboxed")){
	        	messageUpdateSQL(messageId, status, true);
	      	  	wfc.setWFContent("AMF/DB/Status", "Completed");
				
	      	  	// INSERT_EVENT
	      	  	eventSQL(sessionId, UUID.fromString(messageId), "Completed", "Document successfully mailboxed", SERVICE_USER, actionId);
	      	  	
        	}else{
        		messageUpdateSQL(messageId, status, false);
    			wfc.setWFContent("AMF/DB/Status", "Failed");
    			
    			// INSERT_EVENT
    			eventSQL(sessionId, UUID.fromString(messageId), "Failed", "Failed to mailbox the document with status " + status, SERVICE_USER, actionId);
    		}
        	
        	// mark the delivery as locked and deleted
    		messageDeleteSQL(messageId);
        	// The session is closed with the raw incoming status, not the Completed/Failed value
        	// written to the workflow.
        	sessionEndSQL(sessionId, status);
    		
    		return;
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		wfc.setWFContent("AMF/DB/Status", "Failed");
    		// Appending "" turns a null exception message into the text "null".
    		wfc.setWFContent("AMF/DB/StatusText", ex.getMessage() + "");
    		throw new RuntimeException(ex);
    	}
	}
	
	private static void messageUpdateSQL(String messageId, String status, boolean canRequeue) {
		Timestamp updateTime = new Timestamp(System.currentTimeMillis());
		// The message id text is converted to a UUID here, so a malformed id fails before the
		// update runs.
		CrdbQueryUtil.run(UPDATE_MESSAGE, status, updateTime, canRequeue, UUID.fromString(messageId));
	}

	private static void sessionStartSQL(UUID sessionId, String status, String createdBy, String user, String wfname, String instance) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		CrdbQueryUtil.run(INSERT_SESSION_START, sessionId, ts, status, ts, createdBy, user, wfname, instance);
	}
	
	private static void sessionEndSQL(UUID sessionId, String status) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		CrdbQueryUtil.run(UPDATE_SESSION_END, ts, status, sessionId);
	}
	
  	private static void sessionRelateSQL(UUID sessionId, UUID messageId, String createdBy) {
  		Timestamp ts = new Timestamp(System.currentTimeMillis());
  		UUID relationId = UUID.randomUUID();
  		CrdbQueryUtil.run(INSERT_SESSION_REL, relationId, sessionId, messageId, ts, createdBy);
  	}
  	
  	private static void eventSQL(UUID sessionId, UUID messageId, String status, String text, String createdBy, String actionId) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		UUID eventId = UUID.randomUUID();
		// actionId must be a valid UUID string; a null or malformed value throws, and execute then
		// records Failed.
		CrdbQueryUtil.run(INSERT_EVENT, eventId, sessionId, messageId, status, text, ts, createdBy, UUID.fromString(actionId));				
	}
  	
  	private static void messageDeleteSQL(String messageId) {
		CrdbQueryUtil.run("update amf_delivery set locked=true, deleted=true where message_id=?", UUID.fromString(messageId));				
	}
}
