/*
 * Holds string constants used across the package: status names, input and output relationship
 * labels, and short keys for message fields.
 */
package com.draviria.amf.bpexec;

public class Constants {
	/**
	 * Status values are capitalized words, so a status compared with equals must match this exact
	 * case.
	 */
	public static final String   STATUS_INFO         		= "Info";
	public static final String   STATUS_FAILED       		= "Failed";
	public static final String   STATUS_QUEUED       		= "Queued";
	public static final String   STATUS_WARNING      		= "Warning";
	public static final String   STATUS_STARTED      		= "Started";
	public static final String   STATUS_RETRYING     		= "Retrying";
	public static final String   STATUS_RECEIVED     		= "Received";
	public static final String   STATUS_COMPLETED    		= "Completed";
	public static final String   STATUS_DELIVERED    		= "Delivered";
	public static final String   STATUS_MAILBOXED    		= "Mailboxed";
	public static final String   STATUS_PROCESSING   		= "Processing";

	public static final String   RELATIONSHIP_INPUT  		= "Input";
	public static final String   RELATIONSHIP_OUTPUT 		= "Ouput";

	/**
	 * Field keys are short forms and do not always match the constant name. TIME_CREATED is
	 * "time_queued" and CONTROL_NO is "cntl", so code that reads stored data must go by the value,
	 * not the name.
	 */
	public static final String   MESSAGE_ID 		 		= "msgid";
	public static final String   MESSAGE_TIME 		 		= "message_time";
	public static final String   SENDER 		 			= "sender";
	public static final String   RECEIVER 		 			= "receiver";
	public static final String   MAILBOX 		 			= "mailbox";
	public static final String   MESSAGE_TYPE 		 		= "message_type";
	public static final String   CONTROL_NO 		 		= "cntl";
	public static final String   ORIGINATOR 		 		= "origin";
	public static final String   SESSION_ID 		 		= "sesid";
	public static final String   PARENT_ID 		    		= "parid";
	public static final String   FILE_NAME 		    		= "file_name";
	public static final String   FILE_TYPE 		    		= "file_type";
	public static final String   FILE_SIZE 		    		= "file_size";
	public static final String   TIME_CREATED 		 		= "time_queued";
	public static final String   REFERENCES 		 		= "ref";
	public static final String   FILE_PATH 		 		    = "file_path";
	public static final String   FILE_BASE 		 		    = "fbase";
	public static final String   FILE_DIR 		 		    = "fdir";
	public static final String   ORIG_FILENAME 		 		= "orig_file";
	public static final String   ACTION_ID 		 		    = "action";
	public static final String   DOC_COUNT	               = "dcnt";
}
