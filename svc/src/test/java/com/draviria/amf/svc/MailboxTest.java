/*
 * Runs the ValidateMailboxing step for one delivered message and checks how the reported status is
 * recorded. Mailboxed completes the step and leaves the message requeueable. Rejected fails the
 * step and leaves the message not requeueable. assertRecorded holds the checks that both tests
 * share.
 */
package com.draviria.amf.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MailboxTest extends StepTest {

	static WorkFlowContext validate(UUID id, String status) throws Exception {
		return run("ValidateMailboxing", "<AMF><InstanceId>i7</InstanceId><BPName>Mailbox</BPName></AMF><AMFMessage><messageid>" + id
			+ "</messageid><status>" + status + "</status><actionid>" + UUID.randomUUID() + "</actionid></AMFMessage>", null);
	}

	/**
	 * The message takes the reported status and exactly one event. Its delivery is locked and
	 * deleted. The session linked to the message as Input ends with that same status.
	 */
	static void assertRecorded(UUID id, String status, boolean requeue, String event) {
		assertEquals(status, one("select status from amf_message where message_id=?", id));
		assertEquals(requeue, one("select can_requeue from amf_message where message_id=?", id));
		assertEquals(List.of(event), events(id));
		assertEquals(true, one("select locked and deleted from amf_delivery where message_id=?", id));
		Map<String, Object> session = sql("select s.status, s.session_end, r.rel_type from amf_session s join amf_session_rel r "
			+ "using (session_id) where r.message_id=?", id).get(0);
		assertEquals(status, session.get("status"));
		assertEquals("Input", session.get("rel_type"));
		assertNotNull(session.get("session_end"));
	}

	@Test
	void mailboxedMessageIsCompleted() throws Exception {
		UUID id = delivery("ACME", "GLOBEX", "ORDERS", "p");
		WorkFlowContext wfc = validate(id, "Mailboxed");

		assertEquals("Completed", wfc.getWFContent("AMF/DB/Status"));
		assertRecorded(id, "Mailboxed", true, "Completed|Document successfully mailboxed");
	}

	@Test
	void otherStatusIsFailed() throws Exception {
		UUID id = delivery("ACME", "GLOBEX", "ORDERS", "p");
		// Rejected is copied as it stands into the message status, the session status and the
		// event text.
		WorkFlowContext wfc = validate(id, "Rejected");

		assertEquals("Failed", wfc.getWFContent("AMF/DB/Status"));
		assertRecorded(id, "Rejected", false, "Failed|Failed to mailbox the document with status Rejected");
	}
}
