package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import io.nats.client.Connection;
import io.nats.client.JetStream;
import io.nats.client.Nats;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/**
 * Stores the primary document like RegisterInput, but publishes its text to the JetStream subject
 * named by AMF/QueueName instead of inserting a database row.
 */
public class RegisterInputIntoNats {
	private static String storeData(WorkFlowContext wfc, String messageId) throws FileNotFoundException, IOException {
		String root =	(String) wfc.getWFContent("AMF/StorageRoot");
		String sender =	(String) wfc.getWFContent("AMF/Sender");
		// the message ID serves as the file name
       	return StoreUtil.storeData(wfc.getPrimaryDocument().getInputStream(), root, sender, messageId);
	}
	

	public static String getDoc(InputStream input) {
		// the same text as RegisterInput reads
		return RegisterInput.getDoc(input);
	}
	
	
  public static void execute(WorkFlowContext wfc) {
  	Connection nc = null;
  	try {
  		String hostAddress=(String) wfc.getWFContent("AMF/HostAddress");
  		String queueName=(String) wfc.getWFContent("AMF/QueueName");
      // This random ID only names the stored file. It is not sent with the published message.
      String messageId=UUID.randomUUID().toString();
 			storeData(wfc, messageId);
			// Completed is set as soon as the file is stored, before publishing. A later failure
			// overwrites it in the catch.
			wfc.setWFContent("AMF/DB/Status", "Completed");
			
		    // Connect to NATS server
		    nc = Nats.connect(hostAddress);

		    // Publish the document content to the stream
		    JetStream js = nc.jetStream();
		    js.publish(queueName, getDoc(wfc.getPrimaryDocument().getInputStream()).getBytes(StandardCharsets.UTF_8));

	        // Waits up to 3 seconds for outgoing data to be sent before the connection closes.
	        nc.flush(Duration.ofSeconds(3));	    
	        nc.close();
  		
  	} catch (Exception e) {
  		e.printStackTrace();
  		// Status and message are recorded before rethrowing, so the workflow still sees Failed.
  		wfc.setWFContent("AMF/DB/Status", "Failed");
  		wfc.setWFContent("AMF/DB/StatusText", e.getMessage());
  		throw new RuntimeException(e);
  	} finally {
  		// also on the error path; closing a closed connection does nothing
  		IoUtil.close(nc);
  	}


  }
}
