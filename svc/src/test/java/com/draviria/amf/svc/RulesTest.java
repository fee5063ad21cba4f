/*
 * Checks helpers directly, without running a step: token filling in StringUtil.formatString,
 * error-code lookup and linking in StringUtil, and field extraction from a copy record in CDUtil.
 */
package com.draviria.amf.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.draviria.amf.bpexec.CDUtil;
import com.draviria.amf.bpexec.StringUtil;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest extends StepTest {

	@Test
	void sysoptsTokensAreFilledFromTheMessage() {
		Map<String, Object> msg = new HashMap<>(Map.of("sender", "ACME", "receiver", "GLOBEX", "message_type", "ORDERS",
			"file_name", "a.edi.x.edi", "file_type", "edi"));
		LocalDate today = LocalDate.now();
		// With file_type edi, fnoext of a.edi.x.edi gives a.x, so every .edi is dropped. yy is the
		// last two digits of the year.
		assertEquals("ACME>GLOBEX ORDERS a.edi.x.edi a.x " + today.getYear() + "-" + String.format("%02d", today.getMonthValue())
			+ " " + String.valueOf(today.getYear()).substring(2), StringUtil.formatString(
				"${sender}>${receiver} ${mtype} ${fname} ${fnoext} ${yyyy}-${mm} ${yy}", msg));
		assertEquals(StringUtil.getHostname(), StringUtil.formatString("${host}", msg));

		msg.remove("receiver");
		// A token whose key is missing from the map stays in the text as written.
		assertEquals("ACME ${receiver} ${fname}", StringUtil.formatString("${sender} ${receiver} ${fname}", msg));
	}

	@Test
	void errorCodeIsTheFirstBracketedIdAndIsLinked() {
		assertEquals("XLATE0263", StringUtil.getErrorCode("copy failed [XLATE0263] then [SCPA000I]"));
		// A bracket of lower-case letters is not taken as a code and gives an empty string.
		assertEquals("", StringUtil.getErrorCode("copy failed [lower]"));
		assertEquals("no code here", StringUtil.formatErrorCodeForGoogleSearch("no code here"));
	}

	@Test
	void copyRecordFieldsAreExtracted() {
		Map<String, String> info = CDUtil.extractInfo("Copy record header\nSession Id:ABC123\n  DDSN: /in/a.txt\n"
			+ "Process Name: PROC1           Process Number: 42\nnot a field");

		assertEquals("ABC123", info.get("Session Id"));
		assertEquals("/in/a.txt", info.get("DDSN"));
		assertEquals("PROC1", info.get("Process Name"));
		assertEquals("42", info.get("Process Number"));
		// The header line and the last line have no colon and yield nothing. One line can carry
		// two fields, here Process Name and Process Number.
		assertEquals(4, info.size());
	}
}
