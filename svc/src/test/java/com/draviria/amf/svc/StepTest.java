package com.draviria.amf.svc;

import com.draviria.amf.bpexec.CrdbQueryUtil;
import com.sterlingcommerce.woodstock.workflow.Document;
import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Runs steps as the engine does, through AmfServiceImpl.processData, against the servers that
 * setup.sh starts.
 */
abstract class StepTest {

	static final String ROOT = new File("target/amf-store").getAbsolutePath();
	static final String NATS = "nats://127.0.0.1:4222";

	static {
		new File(System.getenv("AMF_HOME"), "logs").mkdirs();
	}

	/** Runs the step class with the given process data below the root, and the primary document. */
	static WorkFlowContext run(String step, String processData, String primary) throws Exception {
		WorkFlowContext wfc = new WorkFlowContext("AmfService", "<ProcessData><classname>com.draviria.amf.bpexec." + step
			+ "</classname>" + processData + "</ProcessData>");
		if (primary != null) {
			Document doc = new Document();
			doc.setBody(primary.getBytes(StandardCharsets.UTF_8));
			wfc.putPrimaryDocument(doc);
		}
		return new AmfServiceImpl().processData(wfc);
	}

	static String text(Document doc) throws Exception {
		return new String(doc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A produced XML document, to be read with getWFContent paths from its root. */
	static WorkFlowContext xml(Document doc) throws Exception {
		return new WorkFlowContext("result", text(doc));
	}

	static List<Map<String, Object>> sql(String query, Object... parms) {
		return CrdbQueryUtil.run(query, parms);
	}

	static Object one(String query, Object... parms) {
		List<Map<String, Object>> rows = sql(query, parms);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	/** The message's events as "status|text", oldest first. */
	static List<String> events(UUID messageId) {
		return sql("select status, text from amf_event where message_id=? order by create_time", messageId).stream()
			.map(r -> r.get("status") + "|" + r.get("text")).collect(Collectors.toList());
	}

	static String name() {
		return "T" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
	}

	/** A due delivery, with its message row. */
	static UUID delivery(String sender, String receiver, String type, String path) {
		UUID id = UUID.randomUUID();
		sql("insert into amf_message (message_id, sender, receiver, msg_type, file_path, status) values (?, ?, ?, ?, ?, 'Queued')",
			id, sender, receiver, type, path);
		sql("insert into amf_delivery (message_id, sender, receiver, message_type, time_queued, file_name, file_path, next_time, status) "
			+ "values (?, ?, ?, ?, now(), 'orders.edi', ?, now() - interval '1 second', 'Queued')", id, sender, receiver, type, path);
		return id;
	}
}
