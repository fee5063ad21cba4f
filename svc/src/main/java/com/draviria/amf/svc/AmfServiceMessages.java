/*
 * Declares public static message fields and hands this class and its bundle name to
 * NLS.initializeMessages once, when the class loads.
 */
package com.draviria.amf.svc;

import com.sterlingcommerce.woodstock.services.NLS;

public class AmfServiceMessages extends NLS {
	private static final String BUNDLE_NAME = "com.draviria.amf.svc.AmfServiceResources"; //$NON-NLS-1$
	/**
	 * The service's error handler formats this with MessageFormat, passing its own class name as
	 * the only argument.
	 */
	public static String Global_Exception;
	public static String AmfServiceImpl_RMINotFound;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, AmfServiceMessages.class);
	}
}
