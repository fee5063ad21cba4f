/*
 * Stand-in for the workflow engine's Document: a body of bytes held in memory.
 */
package com.sterlingcommerce.woodstock.workflow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Document {

	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	/** A new stream over the whole body on each call. */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(body.toByteArray());
	}

	/** Writes are appended to the body. */
	public OutputStream getOutputStream() {
		return body;
	}

	public void setBody(byte[] bytes) {
		body.reset();
		body.writeBytes(bytes);
	}
}
