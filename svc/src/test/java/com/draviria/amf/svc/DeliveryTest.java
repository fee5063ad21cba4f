/*
 * Drives the DeliveryExec step through its start, msgstatus, update and end operations and checks
 * what it leaves behind: the AMF/DB/Status value, the AMFOUT/RESULT document, and rows in
 * amf_message, amf_delivery, amf_message_delivery, amf_session and cd_process_status. Each test
 * seeds rows with the StepTest helpers, builds the process data through deliver, then queries the
 * tables. Several of those queries filter on the sender and session fields, which keeps the checks
 * on this test instance's rows.
 */
package com.draviria.amf.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DeliveryTest extends StepTest {

	final String sender = name();
	final UUID session = UUID.randomUUID();

	/** Runs the operation; data stands beside the AMF element, job in the current job. */
	WorkFlowContext deliver(String op, String data, String job, UUID... messages) throws Exception {
		// Each id becomes one MSG entry of MSG_LIST. CURRENT_MSG carries only the first id, or the
		// text null when no id is passed, as in the bogus-operation call.
		StringBuilder list = new StringBuilder();
		for (UUID id : messages)
			list.append("<MSG><MESSAGE_ID>").append(id).append("</MESSAGE_ID></MSG>");
		return run("DeliveryExec", "<AMF><DB><CurrentOperation>" + op + "</CurrentOperation></DB><SessionId>" + session
			+ "</SessionId><StorageRoot>" + ROOT + "</StorageRoot><BPName>Deliver</BPName><InstanceId>i9</InstanceId></AMF>" + data
			+ "<CURRENT_JOB><JOB><SENDER>" + sender + "</SENDER><RECEIVER>GLOBEX</RECEIVER><MSGTYPE>ORDERS</MSGTYPE>"
			+ "<ACTION_TYPE>CD</ACTION_TYPE>" + job + "</JOB></CURRENT_JOB><CURRENT_MSG><MSG><FILE_NAME>in.txt</FILE_NAME>"
			+ "<MESSAGE_ID>" + (messages.length > 0 ? messages[0] : "null") + "</MESSAGE_ID></MSG></CURRENT_MSG><MSG_LIST>" + list
			+ "</MSG_LIST>", null);
	}

	@Test
	void startListsAndRegistersDueMessages() throws Exception {
		// Three due deliveries are set up. busy already has an amf_message_delivery row. copied
		// already has a successful copy step. first gets a file name with & and <, so the test
		// also checks that this text comes through the XML unchanged.
		UUID first = delivery(sender, "GLOBEX", "ORDERS", "p1");
		UUID copied = delivery(sender, "GLOBEX", "ORDERS", "p2");
		UUID busy = delivery(sender, "GLOBEX", "ORDERS", "p3");
		sql("insert into amf_message_delivery (transaction_id, message_id) values (?, ?)", UUID.randomUUID(), busy);
		sql("insert into cd_process_status (message_id, copystep_status, create_time) values (?, 'Success', now())", copied);
		sql("update amf_delivery set file_name='R&D <1>.edi' where message_id=?", first);

		WorkFlowContext wfc = deliver("start", "", "<ACTION_PARMS><CD><REMOTEFILENAME>/in/x.txt</REMOTEFILENAME></CD>"
			+ "<RUNTASKSYSOPTS>run ${sender} ${mtype} ${fname}</RUNTASKSYSOPTS></ACTION_PARMS>");

		assertEquals("Completed", wfc.getWFContent("AMF/DB/Status"));
		assertEquals("Started", one("select status from amf_session where session_id=?", UUID.fromString((String) wfc.getWFContent("AMF/SessionId"))));
		WorkFlowContext list = xml(wfc.getDocuments().get("AMFOUT/RESULT"));
		// Only first and copied are listed, which gives 2. busy is left out because it already had
		// a delivery row.
		assertEquals(2, ((List<?>) list.getWFContent("MSG/MESSAGE_ID", new java.util.ArrayList<>())).size());
		assertEquals("/in/x.txt", list.getWFContent("MSG[MESSAGE_ID='" + first + "']/FILE_NAME"));
		// The ${sender}, ${mtype} and ${fname} tokens are filled per message, and the file name
		// comes out exactly as stored: R&D <1>.edi.
		assertEquals("run " + sender + " ORDERS R&D <1>.edi", list.getWFContent("MSG[MESSAGE_ID='" + first + "']/MSG_RUNTASKSYSOPTS"));
		// The copy step runs for first but not for copied, whose cd_process_status row says
		// Success. The run task still runs for copied.
		assertEquals("True", list.getWFContent("MSG[MESSAGE_ID='" + first + "']/MSG_EXEC_COPYSTEP"));
		assertEquals("False", list.getWFContent("MSG[MESSAGE_ID='" + copied + "']/MSG_EXEC_COPYSTEP"));
		assertEquals("True", list.getWFContent("MSG[MESSAGE_ID='" + copied + "']/MSG_EXEC_RUNTASK"));
		// The row inserted for busy above, plus one registered for each of first and copied, gives
		// 3.
		assertEquals(3L, one("select count(*) from amf_message_delivery where message_id in (?, ?, ?)", first, copied, busy));
		assertEquals(false, one("select running from delivery_running_status where sender=?", sender));
		// Polls up to 50 times, 100 ms apart, about 5 seconds in all, until every amf_delivery row
		// of this sender is locked. bool_and gives null when no row matches, which keeps the loop
		// going.
		for (int i = 0; i < 50 && !Boolean.TRUE.equals(one("select bool_and(locked) from amf_delivery where sender=?", sender)); i++)
			Thread.sleep(100);
		assertEquals(true, one("select bool_and(locked) from amf_delivery where sender=?", sender));
	}

	@Test
	void msgstatusMarksTheMessageInProcess() throws Exception {
		UUID id = delivery(sender, "GLOBEX", "ORDERS", "p");
		deliver("msgstatus", "", "", id);

		assertEquals("Processing", one("select status from amf_message where message_id=?", id));
		assertEquals(false, one("select can_requeue from amf_message where message_id=?", id));
	}

	@Test
	void failedDeliveryRetriesWithAGrowingInterval() throws Exception {
		UUID id = delivery(sender, "GLOBEX", "ORDERS", "p");
		UUID other = delivery(sender, "GLOBEX", "ORDERS", "p");
		String record = "<ConnectDirectCopySessionRecord>Copy record\nProcess Name: PROC1\nSDSN: /out/a.txt"
			+ "</ConnectDirectCopySessionRecord>";
		// Two failures in a row for id. other is listed in MSG_LIST but is not the current
		// message, which is always the first id.
		for (int i = 0; i < 2; i++)
			deliver("update", "<AMF><Status>Failed</Status><StatusText>refused</StatusText></AMF>" + record, "", id, other);

		List<String> events = events(id);
		// The second failure gives a longer interval than the first: 92 minutes after 61.
		assertTrue(events.containsAll(List.of("Warning|delivery failed refused", "Info|Message will retry in 61 minutes",
			"Info|Message will retry in 92 minutes")), events.toString());
		// The copy record becomes an event whose labels are padded to 15 characters and joined by
		// <br/>. Process Name takes three extra spaces; SDSN takes eleven.
		assertTrue(events.stream().anyMatch(e -> e.startsWith("Info|Process Name   : PROC1<br/>") && e.contains("SDSN           : /out/a.txt")),
			events.toString());
		assertEquals("Retrying", one("select status from amf_message where message_id=?", id));
		assertEquals(false, one("select can_requeue from amf_message where message_id=?", id));
		// Only the current message is held back past 91 minutes. The other listed message is
		// queued again, unlocked, within 16 seconds.
		assertEquals(true, one("select not locked and next_time > now() + interval '91 minutes' from amf_delivery where message_id=?", id));
		assertEquals(true, one("select status='Queued' and not locked and next_time < now() + interval '16 seconds' from amf_delivery "
			+ "where message_id=?", other));
	}

	@Test
	void deliveredMessageIsClosedAndItsArchiveCleaned() throws Exception {
		// The delivery's path names an archive file under ROOT. That file must be gone after
		// delivery, because the profile of the matching active rule sets CleanuponDelivery.
		String path = "2026/dec/17/" + sender + "/archive";
		Files.createDirectories(Path.of(ROOT, path).getParent());
		Files.writeString(Path.of(ROOT, path), "sent");
		UUID profile = UUID.randomUUID();
		sql("insert into amf_comm_profile (protocol_id, protocol_name, parameter) values (?, 'CD', '{\"CleanuponDelivery\": \"true\"}')", profile);
		sql("insert into amf_comm_rule (action_id, sender, receiver, msg_type, active) values (?, ?, 'GLOBEX', 'ORDERS', true)", profile, sender);
		UUID id = delivery(sender, "GLOBEX", "ORDERS", path);

		// The status is Delivered even though the copy record holds an ERROR line. That line still
		// becomes a red Failed event, with XSMG405I turned into a search link.
		deliver("update", "<AMF><Status>Delivered</Status></AMF><ConnectDirectCopySessionRecord>ERROR copy failed [XSMG405I] file not found"
			+ "</ConnectDirectCopySessionRecord>", "", id);

		assertTrue(events(id).containsAll(List.of("Failed|<span style=\"color:red;\">ERROR copy failed [<a href=\"https://www.google.com/search"
			+ "?q=Connect Direct Message ID XSMG405I\" target=\"blank\" style=\"cursor:pointer;\">XSMG405I</a>] file not found</span>",
			"Info|Sent message, fileName [in.txt], messageId [" + id + "]", "Info|Archive file deleted from AMF STORE")), events(id).toString());
		assertEquals(true, one("select locked and deleted from amf_delivery where message_id=?", id));
		assertEquals("Delivered", one("select status from amf_message where message_id=?", id));
		assertEquals(false, one("select can_requeue or can_reprocess from amf_message where message_id=?", id));
		assertFalse(Files.exists(Path.of(ROOT, path)));
	}

	@Test
	void endClosesTheSessionAndKeepsCdStepResults() throws Exception {
		UUID id = UUID.randomUUID();
		// The session row must exist beforehand so that end has one to close.
		sql("insert into amf_session (session_id, status) values (?, 'Started')", session);
		deliver("end", "<AMF><Status>Delivered</Status><CopyStep>Success</CopyStep><RunTask>Failed</RunTask></AMF>", "", id);

		assertEquals(true, one("select status='Completed' and session_end is not null from amf_session where session_id=?", session));
		// CopyStep and RunTask from the AMF element are stored in cd_process_status under the
		// current message id.
		assertEquals("Success|Failed", one("select copystep_status || '|' || runtask_status from cd_process_status where message_id=?", id));

		// An unknown operation and empty process data both end with basic status 1 and
		// AMF/DB/Status Failed.
		for (WorkFlowContext wfc : List.of(deliver("bogus", "", ""), run("DeliveryExec", "", null))) {
			assertEquals(1, wfc.getBasicStatus());
			assertEquals("Failed", wfc.getWFContent("AMF/DB/Status"));
		}
	}
}
