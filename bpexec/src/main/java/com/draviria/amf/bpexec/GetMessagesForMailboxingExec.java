/*
 * Drains a batch of JetStream messages from the subjects under a queue name and writes those whose
 * delivery may start into an MSG_LIST XML document stored at AMFOUT/RESULT. The NATS connection,
 * JetStream context and pull subscription are static and reused across calls; execute is
 * synchronized, so one workflow at a time uses them. Each message's id is checked against
 * amf_message_delivery. A message already claimed is acked and skipped; one with a due, unlocked,
 * undeleted amf_delivery row is claimed, written out, locked and acked; any other is left unacked.
 */
package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.workflow.Document;
import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import io.nats.client.Connection;
import io.nats.client.JetStream;
import io.nats.client.JetStreamManagement;
import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.Nats;
import io.nats.client.PullSubscribeOptions;
import io.nats.client.api.StreamConfiguration;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GetMessagesForMailboxingExec {

	private static        Connection nc                    = null;
	private static        JetStream js                    = null;
	private static        JetStreamSubscription mailboxSubscription = null;
	private static        String mailboxQueue = null;
	
	public static synchronized void execute (WorkFlowContext wfc) {
		String hostAddress = (String)wfc.getWFContent("AMF/HostAddress");
		String queueName = (String)wfc.getWFContent("AMF/QueueName");
		
		Document doc = new Document();
		Writer writer=null;
		String messageId="";
		try {
			// The connection is opened on the first call with that call's host address and kept
			// for every later call.
			if (js == null) {
				nc = Nats.connect(hostAddress);
				js = nc.jetStream();
			}
			// Every subscription uses the durable consumer name MONITOR, so the server keeps the
			// read position between calls.
			PullSubscribeOptions pullOptions = PullSubscribeOptions.builder()
					  .durable("MONITOR")
					  .build();
			try {
				if (mailboxSubscription != null && !queueName.equals(mailboxQueue)) {
					// a subscription to another queue is dropped
					mailboxSubscription.unsubscribe();
					mailboxSubscription = null;
				}
				if (mailboxSubscription == null) {
					mailboxQueue = queueName;
					mailboxSubscription = js.subscribe(new StringBuilder(queueName).append(".*").toString(), pullOptions);
				}
			}
			catch (Exception jse) {
				// Stream does not exist yet: create it and subscribe again
				JetStreamManagement jsm = nc.jetStreamManagement();
				// Named after the queue and capturing every single-token subject below it, for
				// example MBX.A but not MBX.A.B.
				StreamConfiguration streamConfig = StreamConfiguration.builder()
						.name(queueName)
						.subjects(new StringBuilder(queueName).append(".*").toString())
						.build();
				jsm.addStream(streamConfig);
				mailboxSubscription = js.subscribe(new StringBuilder(queueName).append(".*").toString(), pullOptions);           	            	
			}

			nc.flush(Duration.ofSeconds(1));
			mailboxSubscription.pull(100);
            writer = new OutputStreamWriter(doc.getOutputStream());
            writer.write("<MSG_LIST>\n");

			int count = 0;
            boolean found = true;
			// The first wait is three seconds to let the batch arrive and later waits are 250 ms.
			// A timeout returns null, which ends the loop.
			Message message = mailboxSubscription.nextMessage(Duration.ofSeconds(3));
			while (message != null && count <= 100 && found)
			{
				count++;
				messageId="";
				if (message == null) {
					break;
				}
				try {
					if (message.isJetStream())
					{
						String msg=new String(message.getData());

						// A body without these tags makes substring or UUID.fromString throw; the
						// inner catch logs this and moves on to the next message.
						int stpos = msg.indexOf("<messageid>");
						stpos = stpos + "<messageid>".length();
						int i = msg.indexOf("</messageid>");
						messageId=msg.substring(stpos, i);

						// A row in amf_message_delivery means an earlier run already claimed this
						// message, so it is only acked.
						if (isUnderProcess(UUID.fromString(messageId)))
						{
							AmfLogger.getLogger().info(new StringBuilder("Skipping message which is already in delivery process:").append(UUID.fromString(messageId)).toString());
							message.ackSync(Duration.ofMillis(250));
						} else {
							// Only a delivery that is unlocked, not deleted and due by next_time
							// qualifies; otherwise the message is neither written nor acked.
							List<Map<String, Object>> msgList = CrdbQueryUtil.run("select sender, receiver, message_type, message_id, time_queued, file_name, file_path, orig_file from amf_delivery where message_id=? and locked=false and deleted=false and next_time <= now() order by time_queued asc limit 1",messageId);
							if (msgList.size()>0) {
								Map<String, Object> delivery = msgList.get(0);
								// The claim row is written before the message and the lock, so if
								// a later step fails, the catch below finds the claim and removes
								// it.
								addFileBeingProcessed(UUID.fromString(messageId),(String)delivery.get("sender"), (String)delivery.get("receiver"), (String)delivery.get("message_type"), 
										(String)delivery.get("file_name"), (String)delivery.get("file_path"));
								writer.write("  <MSG>\n");
								writer.write(new String(message.getData()));
								writer.write("  </MSG>\n");
								lockDeliverySQL(UUID.fromString(messageId));
								message.ackSync(Duration.ofMillis(250));
							}
						}
					} else if (message.isStatusMessage())
					{
						// A server status message carries a code and text instead of data; both
						// are copied into the workflow context.
						wfc.setWFContent("/AMF/NATS/CODE", message.getStatus().getCode());
						wfc.setWFContent("/AMF/NATS/MESSAGE", message.getStatus().getMessage());
						message.ackSync(Duration.ofMillis(250));
						message=null;
					} else {
						message.ackSync(Duration.ofMillis(250));
						wfc.setWFContent("/AMF/NATS/MESSAGE", "No message found, skipping to next pickup");
					}

					message = mailboxSubscription.nextMessage(Duration.ofMillis(250));
				} catch (Exception ex)
				{
					StringWriter sw = new StringWriter();
					ex.printStackTrace(new PrintWriter(sw));
					AmfLogger.getLogger().severe(sw.toString());
					if (messageId.length() > 0) {
						if (isUnderProcess(UUID.fromString(messageId)))
						{
							deleteForFileTransferFailed(UUID.fromString(messageId));
						}
					}
					// the failed message stays unacked; go on with the next one
					message = mailboxSubscription.nextMessage(Duration.ofMillis(250));
				}
			}
		} catch (Exception ex) { 
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			AmfLogger.getLogger().severe(sw.toString());
			if (messageId.length() > 0) {
				if (isUnderProcess(UUID.fromString(messageId)))
				{
					deleteForFileTransferFailed(UUID.fromString(messageId));
				}
			}
		} finally {
			try {
	            // Closes the list even after a failure. If the failure came before the writer was
	            // opened, this write fails instead and the step is marked Failed.
	            writer.write("</MSG_LIST>\n");
	        } catch(Exception ex) {
	        	StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				AmfLogger.getLogger().severe(sw.toString());
				wfc.setWFContent("/AMF/DB/Status", "Failed");
				wfc.setWFContent("/AMF/DB/StatusText", sw.toString());
	        }
			IoUtil.close(writer);
		}
		// The document is stored even after a caught failure, so the caller may receive a partial
		// or empty list.
		wfc.putDocument("AMFOUT/RESULT", doc);
	}


	private static void lockDeliverySQL(UUID messageId) {
		AmfLogger.getLogger().info(new StringBuilder("LOCK Delivery --> Message ID:").append(messageId.toString()).toString());
		String updlock="update amf_delivery set locked=true where message_id=?";
		CrdbQueryUtil.run(updlock,messageId);
	}
	
	private static void addFileBeingProcessed(UUID messageId, String sender, String receiver, String msgtype, String filename, String filepath ) {
		long tm = System.currentTimeMillis();
		Timestamp ts = new Timestamp(tm);
		UUID transactionId = UUID.randomUUID();
		String updtran="insert into amf_message_delivery (transaction_id,message_id,sender,receiver,msgtype,filename, filepath, updated_at) values (?, ?, ?, ?, ?, ?, ?, ?)";
		CrdbQueryUtil.run(updtran, transactionId, messageId, sender, receiver, msgtype, filename, filepath, ts);
	}
	
	private static boolean isUnderProcess(UUID messageId) {
		// A message counts as claimed when any row exists for it, whatever its age.
		List<Map<String, Object>> ret = CrdbQueryUtil.run("select transaction_id from amf_message_delivery where message_id=?",messageId);
		if (ret.size() > 0) {
			return true;
		}
		return false;
	}
	
	private static void deleteForFileTransferFailed(UUID messageId) {
		String updmailbox="delete from amf_message_delivery where message_id=?";
		CrdbQueryUtil.run(updmailbox,messageId);
	}
}
