/*
 * Runs the SchedulerExec step, which turns due deliveries into JOB entries of the AMFOUT/RESULT
 * document by choosing a communication rule and its profile. profile and rule insert rows into
 * amf_comm_profile and amf_comm_rule. Each test registers its receiver as an External user and
 * sets every scheduler_status row to not running before the run. One test feeds a resulting job to
 * DeliveryExec. Another checks that failures end the session as Failed.
 */
package com.draviria.amf.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SchedulerTest extends StepTest {

	static UUID profile(String protocol, String parameters) {
		UUID id = UUID.randomUUID();
		sql("insert into amf_comm_profile (protocol_id, profile_name, protocol_name, parameter) values (?, ?, ?, ?::json)", id,
			protocol + "_PROFILE", protocol, parameters);
		return id;
	}

	static void rule(UUID action, String sender, String receiver, String type, String delivery) {
		sql("insert into amf_comm_rule (action_id, sender, receiver, msg_type, active, delivery, bp_name) values (?, ?, ?, ?, true, ?, ?)",
			action, sender, receiver, type, delivery, delivery + "_BP");
	}

	@Test
	void dueDeliveriesBecomeJobsOfTheBestRule() throws Exception {
		String sender = name(), receiver = name();
		sql("insert into amf_user (user_name, user_type, authentication_type) values (?, 'External', 'PASSWORD')", receiver);
		UUID cd = profile("CD", "{\"RunTaskSysopts\": \"pgm(${fname})\", \"Retry_Interval\": \"5\"}");
		UUID sftp = profile("SFTP", "{\"UseSourceFileName\": \"false\", \"RemoteFileName\": \"out.dat\"}");
		// Three rules match this receiver: SFTP for any sender and type; CD for this sender and
		// ORDERS to any receiver; and an inactive exact match, which must not be used.
		rule(sftp, "*", receiver, "*", "pull");
		rule(cd, sender, "*", "ORDERS", "push");
		sql("insert into amf_comm_rule (action_id, sender, receiver, msg_type, active, delivery) values (?, ?, ?, 'ORDERS', false, 'off')", cd,
			sender, receiver);
		delivery(sender, receiver, "ORDERS", "p1");
		delivery(sender, receiver, "ORDERS", "p2");
		delivery(sender, receiver, "INVOIC", "p3");
		sql("update scheduler_status set running=false");

		WorkFlowContext wfc = run("SchedulerExec", "<AMF><UserName>u</UserName><BPName>Scheduler</BPName><InstanceId>i8</InstanceId>"
			+ "<SiteId>SDC1</SiteId></AMF>", null);

		assertEquals("Completed", wfc.getWFContent("AMF/DB/Status"));
		WorkFlowContext jobs = xml(wfc.getDocuments().get("AMFOUT/RESULT"));
		String orders = "JOB[SENDER='" + sender + "' and MSGTYPE='ORDERS']/";
		String invoic = "JOB[SENDER='" + sender + "' and MSGTYPE='INVOIC']/";
		// ORDERS matches both active rules and gets CD, the rule that names sender and type.
		// INVOIC matches only the SFTP rule.
		assertEquals("CD", jobs.getWFContent(orders + "ACTION_TYPE"));
		assertEquals(cd.toString(), jobs.getWFContent(orders + "ACTION_ID"));
		// Profile keys are upper-cased into ACTION_PARMS, for example Retry_Interval becomes
		// RETRY_INTERVAL. The ${fname} token is left for DeliveryExec to fill.
		assertEquals("pgm(${fname})", jobs.getWFContent(orders + "ACTION_PARMS/RUNTASKSYSOPTS"));
		assertEquals("5", jobs.getWFContent(orders + "ACTION_PARMS/RETRY_INTERVAL"));
		assertEquals("push", jobs.getWFContent(orders + "ACTION_PARMS/DELIVERMODE"));
		assertEquals("SFTP", jobs.getWFContent(invoic + "ACTION_TYPE"));
		// SFTP parameters sit under their own SFTP element. With UseSourceFileName false, the
		// RemoteFileName value is used.
		assertEquals("out.dat", jobs.getWFContent(invoic + "ACTION_PARMS/SFTP/REMOTEFILENAME"));
		assertEquals("pull", jobs.getWFContent(invoic + "ACTION_PARMS/DELIVERMODE"));
		assertEquals("pull_BP", jobs.getWFContent(invoic + "ACTION_PARMS/BPNAME"));
		// USERTYPE is TR when the AMF_BUILD environment variable is PROVIDERS, and DMZ otherwise.
		assertEquals("PROVIDERS".equals(System.getenv("AMF_BUILD")) ? "TR" : "DMZ", jobs.getWFContent(orders + "USERTYPE"));
		assertEquals(false, one("select bool_or(running) from scheduler_status"));
		// Joins into one string the event texts from the last minute of the ended sessions of
		// instance i8.
		String text = sql("select string_agg(text, '\n') t from amf_event e join amf_session s using (session_id) where s.instance_id='i8' "
			+ "and s.session_end is not null and e.create_time >= now() - interval '1 minute'").get(0).get("t").toString();
		assertTrue(text.contains("Found eligible comm job: " + sender + "/" + receiver + "/ORDERS"), text);
	}

	@Test
	void cdRemoteFileNameAfterTheOperatingSystemReachesDeliveryStart() throws Exception {
		String sender = name(), receiver = name();
		sql("insert into amf_user (user_name, user_type, authentication_type) values (?, 'External', 'PASSWORD')", receiver);
		rule(profile("CD", "{\"OperatingSystem\": \"Unix\", \"RemoteFileName\": \"/data/umbrella.in\", \"RemoteNode\": \"UMB\"}"),
			sender, receiver, "*", "push");
		UUID first = delivery(sender, receiver, "ORDERS", "p1");
		UUID second = delivery(sender, receiver, "ORDERS", "p2");
		sql("update scheduler_status set running=false");

		String jobs = text(run("SchedulerExec", "<AMF><SiteId>SDC1</SiteId></AMF>", null).getDocuments().get("AMFOUT/RESULT"));
		// Cuts this sender's job out of the result text. It splits at </JOB>, keeps the part with
		// this SENDER, drops everything before <JOB>, and closes the element again.
		String job = Arrays.stream(jobs.split("</JOB>")).filter(j -> j.contains("<SENDER>" + sender + "<")).findFirst().get();
		job = job.substring(job.indexOf("<JOB>")) + "</JOB>";
		assertTrue(job.contains("<CD><REMOTEFILENAME>/data/umbrella.in</REMOTEFILENAME></CD>"), job);

		// The job goes in as CURRENT_JOB of a start operation. Every listed message must then take
		// the profile's remote file name.
		WorkFlowContext list = xml(run("DeliveryExec", "<AMF><DB><CurrentOperation>start</CurrentOperation></DB></AMF><CURRENT_JOB>" + job
			+ "</CURRENT_JOB>", null).getDocuments().get("AMFOUT/RESULT"));
		for (UUID id : List.of(first, second))
			assertEquals("/data/umbrella.in", list.getWFContent("MSG[MESSAGE_ID='" + id + "']/FILE_NAME"));
	}

	@Test
	void aFailingParameterOrRunIsReportedAndTheSessionEnded() throws Exception {
		String sender = name(), receiver = name();
		sql("insert into amf_user (user_name, user_type, authentication_type) values (?, 'External', 'PASSWORD')", receiver);
		// A CD profile holding only RemoteKnownHostKeyForSDC, run without a SiteId, gives Failed.
		rule(profile("CD", "{\"RemoteKnownHostKeyForSDC\": \"k1\"}"), sender, receiver, "ORDERS", "push");
		delivery(sender, receiver, "ORDERS", "p1");
		sql("update scheduler_status set running=false");
		assertEquals("Failed", run("SchedulerExec", "<AMF><InstanceId>i2</InstanceId></AMF>", null).getWFContent("AMF/DB/Status"));

		UUID unnamed = UUID.randomUUID();
		// A profile row with no protocol name and no parameters makes the run end with basic
		// status 1. The newest session of instance i2 must be Failed and ended.
		sql("insert into amf_comm_profile (protocol_id) values (?)", unnamed);
		rule(unnamed, sender, receiver, "INVOIC", "push");
		delivery(sender, receiver, "INVOIC", "p2");
		try {
			WorkFlowContext wfc = run("SchedulerExec", "<AMF><InstanceId>i2</InstanceId><SiteId>SDC1</SiteId></AMF>", null);
			assertEquals(1, wfc.getBasicStatus());
			assertEquals(true, one("select status='Failed' and session_end is not null from amf_session where instance_id='i2' "
				+ "order by session_start desc limit 1"));
		} finally {
			// Marks this sender's deliveries deleted even when an assertion fails, so later
			// scheduler runs do not pick them up.
			sql("update amf_delivery set deleted=true where sender=?", sender);
		}
	}
}
