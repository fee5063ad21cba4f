/*
 * Does the workflow engine's part for one business-process step, and no more:
 *   StepRunner SERVICE_CLASS PROCESS_DATA.xml [PRIMARY_DOCUMENT]
 * loads the service, builds the context from the files, calls processData and prints the result.
 */
package com.draviria.amf.stubs;

import com.sterlingcommerce.woodstock.services.IService;
import com.sterlingcommerce.woodstock.workflow.Document;
import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Exits with code 2 when given fewer than two arguments; otherwise prints the process data, both
 * statuses and each document as UTF-8 text, and exits with the basic status as its code.
 */
public class StepRunner {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: StepRunner SERVICE_CLASS PROCESS_DATA.xml [PRIMARY_DOCUMENT]");
			System.exit(2);
		}
		IService service = (IService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		WorkFlowContext wfc = new WorkFlowContext(service.getClass().getSimpleName(), Files.readString(Path.of(args[1])));
		if (args.length > 2) {
			Document doc = new Document();
			doc.setBody(Files.readAllBytes(Path.of(args[2])));
			wfc.putPrimaryDocument(doc);
		}
		service.processData(wfc);

		System.out.println("== process data\n" + wfc);
		System.out.println("== basic status: " + wfc.getBasicStatus());
		System.out.println("== advanced status: " + wfc.getAdvancedStatus());
		if (wfc.getPrimaryDocument() != null)
			System.out.println("== primary document\n" + text(wfc.getPrimaryDocument()));
		for (Map.Entry<String, Document> e : wfc.getDocuments().entrySet())
			System.out.println("== document " + e.getKey() + "\n" + text(e.getValue()));
		System.exit(wfc.getBasicStatus());
	}

	private static String text(Document doc) throws Exception {
		return new String(doc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
