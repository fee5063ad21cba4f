/*
 * Marks a message and its delivery as in progress, then copies the stored file into the workflow's
 * primary document and records Completed. On any failure it records Failed with the error text and
 * rethrows.
 */
package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.workflow.Document;
import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.io.FileInputStream;
import java.util.UUID;

public class PickupFileExec {

	private static void initiateDelivery(UUID messageId, String status) {
		CrdbQueryUtil.run("update amf_message set status=? where message_id=?",status, messageId);
		CrdbQueryUtil.run("update amf_delivery set status=? where message_id=?",status, messageId);
	}
	
	private static void lockDeliverySQL(UUID messageId) {
		AmfLogger.getLogger().info(new StringBuilder("LOCK Delivery --> Message ID:").append(messageId.toString()).toString());
		String updlock="update amf_delivery set locked=true where message_id=?";
		CrdbQueryUtil.run(updlock,messageId);
	}
	
	public static void execute(WorkFlowContext wfc) {

		try {
			String root=(String)wfc.getWFContent("AMF/StorageRoot");
			String filename = (String)wfc.getWFContent("AMFMessage/path/text()");
			
			UUID messageId = StringUtil.getUUID(wfc, "CURRENT_MSG/MSG/MESSAGE_ID");
			// The id is taken from CURRENT_MSG first, then from AMFMessage. If neither gives one,
			// the status update is skipped but the file is still read.
			if (messageId == null)
				messageId = StringUtil.getUUID(wfc, "AMFMessage/messageid");
				
			if (messageId != null) {
				// Both updates run before the file is opened, so a missing file leaves the rows
				// marked in progress.
				initiateDelivery(messageId, "Delivery in progress");
			}
			
			Document doc = new Document();
			// A relative path is joined under StorageRoot: root /data and in/a.txt give
			// /data/in/a.txt.
			if (!filename.startsWith("/"))
				filename=root+"/"+filename;
			FileInputStream fins = new FileInputStream(filename);
			IoUtil.copy(fins, doc.getOutputStream());
			wfc.putPrimaryDocument(doc);
			wfc.setWFContent("AMF/DB/Status", "Completed");
		} catch(Exception ex) {
			ex.printStackTrace();
			wfc.setWFContent("AMF/DB/Status", "Failed");
			wfc.setWFContent("AMF/DB/StatusText", ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
}
