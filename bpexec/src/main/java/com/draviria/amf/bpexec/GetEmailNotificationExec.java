/*
 * Looks up an active email template by name in amf_email_templates and logs its body. execute
 * reads the template name and several message fields from the workflow context, fetches the
 * template, and marks the notification Rendered and the database step Completed. On any failure it
 * marks the step Failed with the error text and rethrows.
 */
package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetEmailNotificationExec {

	private static final String SELECT_EMAIL_TEMPLATE = "select subject, body from amf_email_templates where template_name=? and active=true";

	private static Map<String, String> selectEmailTemplateSQL(String emailid) {
		Map<String, String> result = new HashMap<>();
		List<Map<String, Object>> details = CrdbQueryUtil.run(SELECT_EMAIL_TEMPLATE, emailid);
		// When no active template matches, the map stays empty and the body that execute reads is
		// null.
		if (details.size() > 0) {
			result.put("subject",(String) details.get(0).get("subject"));
			result.put("body",(String) details.get(0).get("body"));
		}
		return result;
	}

	private static String convertTimeStamp(String timestampVal, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MM-dd-yyyy hh:mm:ss");

		// The input must be epoch milliseconds as decimal text; it is formatted with a 12-hour
		// clock in the JVM's default time zone.
		Date curDate = new Date(Long.parseLong(timestampVal));

		return dateFormat.format(curDate);
	}

	private static String formatDate(String datetimeVal, String outFormat) {
		// Replacing the space turns yyyy-MM-dd HH:mm:ss text into the ISO form that
		// LocalDateTime.parse accepts; input with no time part throws.
		LocalDateTime datetime = LocalDateTime.parse(datetimeVal.replace(" ","T"));
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(outFormat);
		return datetime.format(formatter);
	}

	public static void execute(WorkFlowContext wfc) {

		try {
			StringUtil.getUUID(wfc, "AMF/EMAILNOTIFICATION/MESSAGE_ID");
			String sender = (String)wfc.getWFContent("AMF/EMAILNOTIFICATION/SENDER");
			String receiver = (String)wfc.getWFContent("AMF/EMAILNOTIFICATION/RECEIVER");
			String msgtype = (String)wfc.getWFContent("AMF/EMAILNOTIFICATION/MSGTYPE");
			String filename = (String)wfc.getWFContent("AMF/EMAILNOTIFICATION/FILE_NAME");
			String receivedTime = (String)wfc.getWFContent("AMF/EMAILNOTIFICATION/RECEIVED_TIME");
			String deliveredTime = (String)wfc.getWFContent("AMF/EMAILNOTIFICATION/DELIVERED_TIME");
			String emailtemplate = (String)wfc.getWFContent("AMF/EMAILNOTIFICATION/EMAILTEMPLATE");
			Map<String, String> details = selectEmailTemplateSQL(emailtemplate);
			String emailtext = details.get("body");
			AmfLogger.getLogger().info(new StringBuilder("Received Email Template ").append(emailtemplate).toString());
			AmfLogger.getLogger().info(emailtext);
			wfc.setWFContent("AMF/EMAILNOTIFICATION/Status", "Rendered");
			wfc.setWFContent("AMF/DB/Status", "Completed");
		} catch(Exception ex) {
			ex.printStackTrace();
			wfc.setWFContent("AMF/DB/Status", "Failed");
			wfc.setWFContent("AMF/DB/StatusText", ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
}
