/*
 * Stores the workflow's primary document as a file named by a fresh random UUID, then inserts the
 * document text under that same UUID into a queue table named QT_ followed by the AMF/QueueName
 * value. The outcome is reported through AMF/DB/Status. On failure the exception message also goes
 * to AMF/DB/StatusText, and the exception is rethrown as a RuntimeException.
 */
package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.UUID;
import java.util.stream.Collectors;

public class RegisterInput {

	private static String storeData(WorkFlowContext wfc, String messageId) throws FileNotFoundException, IOException {
		String root =	(String) wfc.getWFContent("AMF/StorageRoot");
		String sender =	(String) wfc.getWFContent("AMF/Sender");
		// the message ID serves as the file name
  	return StoreUtil.storeData(wfc.getPrimaryDocument().getInputStream(), root, sender, messageId);
	}
	

	/**
	 * Reads the whole stream as UTF-8 and joins its lines with \n, so line terminators are
	 * normalised and a trailing newline is dropped.
	 */
	public static String getDoc(InputStream input) {
		BufferedReader reader = new BufferedReader(
		  new InputStreamReader(input, StandardCharsets.UTF_8));
		String text = reader
		    .lines()
		    .collect(Collectors.joining("\n"));
		IoUtil.close(reader);
		return text;
	}
	
  public static void execute(WorkFlowContext wfc) {
  	try {
  		
  		String queueName=(String) wfc.getWFContent("AMF/QueueName");
  		
      String messageId=UUID.randomUUID().toString();
      storeData(wfc, messageId);
      // The four bound values are the UUID, the document text, the current time in the system zone
      // and the fixed user "system".
      CrdbQueryUtil.run(
      		new StringBuilder()
      		.append("INSERT INTO QT_")
      		.append(queueName)
      		.append(" (queue_id,queue_data, queued_time, queued_by) values (?,?,?,?)")
      		.toString(), 
      		UUID.fromString(messageId),getDoc(wfc.getPrimaryDocument().getInputStream()),
      		OffsetDateTime.now(ZoneId.systemDefault()), "system");
  		
  		wfc.setWFContent("AMF/DB/Status", "Completed");
  		
  	} catch (Exception ex) {
  		ex.printStackTrace();
  		wfc.setWFContent("AMF/DB/Status", "Failed");
  		wfc.setWFContent("AMF/DB/StatusText", ex.getMessage());
  		throw new RuntimeException(ex);
  	}


  }

}
