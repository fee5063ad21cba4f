/*
 * Tests the dispatch in AmfServiceImpl. A named step runs and writes to the service log. A missing
 * classname, an unknown class, or a class without an execute(wfc) method ends with basic status 1
 * and the reason as the advanced status.
 */
package com.draviria.amf.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ServiceTest extends StepTest {

	@Test
	void dispatchRunsTheNamedStep() throws Exception {
		String template = name();
		sql("insert into amf_email_templates (template_name, subject, body, active) values (?, 'Arrived', ?, true)", template,
			"Your file has arrived " + template);
		WorkFlowContext wfc = run("GetEmailNotificationExec",
			"<AMF><EMAILNOTIFICATION><EMAILTEMPLATE>" + template + "</EMAILTEMPLATE></EMAILNOTIFICATION></AMF>", null);

		assertEquals(0, wfc.getBasicStatus());
		assertEquals("Rendered", wfc.getWFContent("AMF/EMAILNOTIFICATION/Status"));
		// The step's messages must appear in amf_service.log under the logs folder of AMF_HOME,
		// including the rendered template body.
		String log = Files.readString(Path.of(System.getenv("AMF_HOME"), "logs", "amf_service.log"));
		assertTrue(log.contains("Received Email Template " + template), log);
		assertTrue(log.contains("Your file has arrived " + template), log);
	}

	@Test
	void dispatchErrorsEndWithStatusOneAndTheMessage() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// Standard error is captured with auto-flush, so the exception report can be checked. It
		// is restored in finally even when an assertion fails.
		System.setErr(new PrintStream(logged, true));
		try {
			// The process data has no classname element at all.
			WorkFlowContext wfc = new AmfServiceImpl().processData(new WorkFlowContext("AmfService", "<ProcessData/>"));
			assertEquals(1, wfc.getBasicStatus());
			assertEquals("missing classname parameter", wfc.getAdvancedStatus());
		} finally {
			System.setErr(err);
		}
		assertTrue(logged.toString().contains("Exception in com.draviria.amf.svc.AmfServiceImpl"), logged.toString());

		assertEquals("class: no.such.Step not found", new AmfServiceImpl()
			.processData(new WorkFlowContext("AmfService", "<ProcessData><classname>no.such.Step</classname></ProcessData>"))
			.getAdvancedStatus());
		// StringUtil exists but has no execute(wfc) method, so the dispatch fails after the class
		// is found.
		WorkFlowContext wfc = run("StringUtil", "", null);
		assertEquals(1, wfc.getBasicStatus());
		assertEquals("class: com.draviria.amf.bpexec.StringUtil does not have execute(wfc) method", wfc.getAdvancedStatus());
	}
}
