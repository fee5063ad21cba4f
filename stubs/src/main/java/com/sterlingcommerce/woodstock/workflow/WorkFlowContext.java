/*
 * Stand-in for the workflow engine's WorkFlowContext: only the members that the AMF code and the
 * step runner call. The process data is an XML document; paths are XPath expressions taken from
 * its root element.
 */
package com.sterlingcommerce.woodstock.workflow;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Paths lose their leading slashes and are evaluated against the root element, so "/a/b" and "a/b"
 * select the same nodes; getWFContent returns the first match's text or null, or appends every
 * match to the given list, while setWFContent walks plain element names, reusing the first child
 * of each name, appending any that is missing, then sets the text.
 */
public class WorkFlowContext {

	private final org.w3c.dom.Document processData;
	private final String serviceName;
	private final Map<String, Document> documents = new LinkedHashMap<>();
	private Document primaryDocument;
	private int basicStatus;
	private String advancedStatus;

	public WorkFlowContext(String serviceName, String processDataXml) throws Exception {
		this.serviceName = serviceName;
		processData = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(processDataXml.getBytes(StandardCharsets.UTF_8)));
	}

	private NodeList select(String path) {
		try {
			return (NodeList) XPathFactory.newInstance().newXPath()
				.evaluate(path.replaceFirst("^/+", ""), processData.getDocumentElement(), XPathConstants.NODESET);
		} catch (Exception e) {
			throw new IllegalArgumentException("bad process data path [" + path + "]", e);
		}
	}

	public Object getWFContent(String path) {
		NodeList nodes = select(path);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	public Object getWFContent(String path, List<Object> values) {
		NodeList nodes = select(path);
		for (int i = 0; i < nodes.getLength(); i++)
			values.add(nodes.item(i).getTextContent());
		return values;
	}

	public void setWFContent(String path, Object value) {
		Element node = processData.getDocumentElement();
		for (String name : path.replaceFirst("^/+", "").split("/")) {
			Node child = node.getFirstChild();
			while (child != null && !name.equals(child.getNodeName()))
				child = child.getNextSibling();
			node = child != null ? (Element) child : (Element) node.appendChild(processData.createElement(name));
		}
		node.setTextContent(String.valueOf(value));
	}

	public Document getPrimaryDocument() {
		return primaryDocument;
	}

	public void putPrimaryDocument(Document doc) {
		primaryDocument = doc;
	}

	public void putDocument(String name, Document doc) {
		documents.put(name, doc);
	}

	public Map<String, Document> getDocuments() {
		return documents;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setBasicStatus(int status) {
		basicStatus = status;
	}

	public int getBasicStatus() {
		return basicStatus;
	}

	public void setAdvancedStatus(String status) {
		advancedStatus = status;
	}

	public String getAdvancedStatus() {
		return advancedStatus;
	}

	public void harnessRegister() {
	}

	public void unregisterThread() {
	}

	/** The process data as XML text. */
	public String toString() {
		try {
			StringWriter out = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(processData), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
