/*
 * Drives the store, register and pickup steps through the shared run helper and checks what each
 * leaves behind: status fields in process data, the JSON record or body in the primary document,
 * files below ROOT, and database rows. Each test builds its own AMF block, runs one step class,
 * then reads results back with getWFContent, text, sql or one.
 */
package com.draviria.amf.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StoreTest extends StepTest {

	/**
	 * The sender is placed verbatim, so a value like ../../escape reaches the step unchanged.
	 */
	static String amf(String sender, String more) {
		return "<AMF><StorageRoot>" + ROOT + "</StorageRoot><Sender>" + sender + "</Sender>" + more + "</AMF>";
	}

	@Test
	void storeMessageStoresTheDocumentAndDescribesIt() throws Exception {
		WorkFlowContext wfc = run("StoreMessageExec", amf("ACME", "<Receiver>GLOBEX</Receiver><MessageType>ORDERS</MessageType>"
			+ "<FileName>orders.edi</FileName><MessageSize>12</MessageSize><NodeId>n1</NodeId><InstanceId>i1</InstanceId>"
			+ "<ReceiveTime>2026-12-17 09:30:15.5</ReceiveTime><ReceiveTimeFormat>yyyy-MM-dd HH:mm:ss.SSS</ReceiveTimeFormat>"),
			"UNB+ORDERS+1");

		assertEquals("Completed", wfc.getWFContent("AMF/DB/Status"));
		Map<?, ?> record = new Gson().fromJson(text(wfc.getPrimaryDocument()), Map.class);
		String path = (String) record.get("path");
		assertEquals("UNB+ORDERS+1", Files.readString(Path.of(ROOT, path)));
		// The stored file is named by msgid and sits in a folder named after the sender.
		assertEquals(record.get("msgid"), new File(path).getName());
		assertEquals("ACME", new File(path).getParentFile().getName());
		// 09:30:15.5 read with the SSS pattern gives 500 ms; it is taken in the system default
		// zone and compared as epoch milliseconds in string form.
		assertEquals(String.valueOf(LocalDateTime.of(2026, 12, 17, 9, 30, 15, 500_000_000).atZone(ZoneId.systemDefault())
			.toInstant().toEpochMilli()), record.get("time"));
		// cntl joins NodeId and InstanceId: n1 + i1 gives n1i1.
		assertEquals("n1i1", record.get("cntl"));
		assertEquals("12", record.get("fsize"));
		assertEquals("GLOBEX", record.get("receiver"));
	}

	@Test
	void aSenderOutsideTheDateFolderFails() throws Exception {
		WorkFlowContext wfc = run("StoreMessageExec", amf("../../escape", ""), "data");

		// A basic status of 1 marks the failed step, while the primary document keeps its original
		// body.
		assertEquals(1, wfc.getBasicStatus());
		assertEquals("Failed", wfc.getWFContent("AMF/DB/Status"));
		assertEquals("invalid sender path [../../escape]", wfc.getWFContent("AMF/DB/StatusText"));
		assertEquals("data", text(wfc.getPrimaryDocument()));
	}

	@Test
	void registerInputStoresAndQueuesTheText() throws Exception {
		WorkFlowContext wfc = run("RegisterInput", amf("ACME", "<QueueName>INBOUND</QueueName>"), "line 1\r\nline 2\n");

		assertEquals("Completed", wfc.getWFContent("AMF/DB/Status"));
		Map<String, Object> row = sql("select queue_id, queue_data, queued_by from QT_INBOUND order by queued_time desc limit 1").get(0);
		// The CRLF becomes a plain newline and the trailing newline is dropped.
		assertEquals("line 1\nline 2", row.get("queue_data"));
		assertEquals("system", row.get("queued_by"));
		// Depth 5 reaches year/month/day/sender/file, where the file name ends with the queue id.
		assertEquals(1, Files.find(Path.of(ROOT), 5, (p, a) -> p.endsWith(row.get("queue_id").toString())).count());
	}

	@Test
	void pickupReadsTheStoredFile() throws Exception {
		String path = "2026/dec/17/ACME/" + UUID.randomUUID();
		Files.createDirectories(Path.of(ROOT, path).getParent());
		Files.writeString(Path.of(ROOT, path), "stored body");
		// The delivery row's next_time is one second in the past, so it is already due.
		UUID id = delivery("ACME", "GLOBEX", "ORDERS", path);
		WorkFlowContext wfc = run("PickupFileExec", "<AMF><StorageRoot>" + ROOT + "</StorageRoot></AMF><AMFMessage><messageid>" + id
			+ "</messageid><path>" + path + "</path></AMFMessage>", null);

		assertEquals("stored body", text(wfc.getPrimaryDocument()));
		// Pickup moves both the message and the delivery row to the same status.
		assertEquals("Delivery in progress", one("select status from amf_message where message_id=?", id));
		assertEquals("Delivery in progress", one("select status from amf_delivery where message_id=?", id));
		assertEquals(0, wfc.getBasicStatus());
	}
}
