/*
 * Tests the steps that talk to NATS JetStream. RegisterInputIntoNats publishes the primary
 * document. GetMessagesForMailboxingExec reads a queue and lists the messages whose delivery is
 * due. One connection, opened before all tests and closed after them, creates the stream QUEUE
 * with subjects QUEUE.* and publishes and reads messages directly.
 */
package com.draviria.amf.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import io.nats.client.Connection;
import io.nats.client.Nats;
import io.nats.client.api.StreamConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NatsTest extends StepTest {

	static final String QUEUE = name();
	static Connection nc;

	@BeforeAll
	static void stream() throws Exception {
		nc = Nats.connect(NATS);
		nc.jetStreamManagement().addStream(StreamConfiguration.builder().name(QUEUE).subjects(QUEUE + ".*").build());
	}

	@AfterAll
	static void close() throws Exception {
		nc.close();
	}

	static String message(UUID id) {
		return "<AMFMessage><messageid>" + id + "</messageid></AMFMessage>";
	}

	@Test
	void registerInputPublishesTheText() throws Exception {
		String doc = message(UUID.randomUUID());
		// The primary document ends in a newline, yet the message on QUEUE.in must equal the text
		// without it.
		WorkFlowContext wfc = run("RegisterInputIntoNats", "<AMF><StorageRoot>" + ROOT + "</StorageRoot><Sender>ACME</Sender><HostAddress>"
			+ NATS + "</HostAddress><QueueName>" + QUEUE + ".in</QueueName></AMF>", doc + "\n");

		assertEquals("Completed", wfc.getWFContent("AMF/DB/Status"));
		assertEquals(doc, new String(nc.jetStreamManagement().getLastMessage(QUEUE, QUEUE + ".in").getData(), StandardCharsets.UTF_8));
	}

	static WorkFlowContext mailbox(String queue) throws Exception {
		return run("GetMessagesForMailboxingExec", "<AMF><HostAddress>" + NATS + "</HostAddress><QueueName>" + queue + "</QueueName></AMF>", null);
	}

	@Test
	void dueMessagesAreCollectedForMailboxing() throws Exception {
		UUID due = delivery("ACME", "GLOBEX", "ORDERS", "p/due");
		UUID busy = delivery("ACME", "GLOBEX", "ORDERS", "p/busy");
		sql("insert into amf_message_delivery (transaction_id, message_id) values (?, ?)", UUID.randomUUID(), busy);
		// Both messages go on QUEUE.mbx. busy already has an amf_message_delivery row, so it must
		// stay out of the list and stay unlocked.
		nc.jetStream().publish(QUEUE + ".mbx", message(busy).getBytes(StandardCharsets.UTF_8));
		nc.jetStream().publish(QUEUE + ".mbx", message(due).getBytes(StandardCharsets.UTF_8));

		String list = text(mailbox(QUEUE).getDocuments().get("AMFOUT/RESULT"));
		assertTrue(list.contains(message(due)), list);
		// Splitting on <MSG> gives one more part than there are entries, so this asserts exactly
		// one MSG: the due message.
		assertEquals(1, list.split("<MSG>").length - 1, list);
		// The listed message is registered with its delivery's file path, and its delivery is
		// locked.
		assertEquals("p/due", one("select filepath from amf_message_delivery where message_id=?", due));
		assertEquals(true, one("select locked from amf_delivery where message_id=?", due));
		assertEquals(false, one("select locked from amf_delivery where message_id=?", busy));
	}

	@Test
	void eachRunReadsItsOwnQueuePastAMessageThatFails() throws Exception {
		// The second stream's first message has no id. mailbox(QUEUE) runs first on the shared
		// queue. The run on other must then still reach the due message behind the bad one.
		String other = name();
		nc.jetStreamManagement().addStream(StreamConfiguration.builder().name(other).subjects(other + ".*").build());
		UUID due = delivery("ACME", "GLOBEX", "ORDERS", "p/other");
		nc.jetStream().publish(other + ".mbx", "<AMFMessage>no id</AMFMessage>".getBytes(StandardCharsets.UTF_8));
		nc.jetStream().publish(other + ".mbx", message(due).getBytes(StandardCharsets.UTF_8));

		mailbox(QUEUE);
		String list = text(mailbox(other).getDocuments().get("AMFOUT/RESULT"));
		assertTrue(list.contains(message(due)), list);
	}
}
