package com.draviria.amf.svc;

import com.sterlingcommerce.woodstock.services.IService;
import com.sterlingcommerce.woodstock.services.XLogger;
import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;
import com.sterlingcommerce.woodstock.workflow.WorkFlowException;

import java.lang.reflect.Method;
import java.text.MessageFormat;

/*
 * Entry point for AMF workflow.
 *
 * To set up a workflow for launching a script using this service,
 * define a document that references this service and has in its
 * contents a "classname" element. When passed the workflow context
 * this service tries to load the class named and if found looks for
 * an execute method to invoke.
 *
 */
public class AmfServiceImpl implements IService {

	public WorkFlowContext processData(WorkFlowContext wfc) throws WorkFlowException {
		final String svcName = wfc.getServiceName();
		XLogger log = new XLogger(AmfServiceImpl.class.getSimpleName(), svcName);
		wfc.harnessRegister();
		setStatus(wfc, 0, null); // until we know differently

		String className = (String)wfc.getWFContent("classname");

		try {
			if (className == null) throw new Exception("missing classname parameter");

			Class<?> clazz = null;
			try {
				clazz = Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new Exception("class: " + className + " not found");
			}

			Class<?>[] args = new Class[1];
			args[0] = WorkFlowContext.class;
			Method m = null;
			try {
				m  = clazz.getDeclaredMethod("execute", args);
			} catch (NoSuchMethodException e) {
				throw new Exception("class: " + className + " does not have execute(wfc) method");
			}

			Object[] parms = new Object[1];
			parms[0] = wfc;
			m.invoke(null, parms); // all we do is call a static method

		} catch (Exception e) {
			handleError(log, wfc, AmfServiceMessages.Global_Exception, new Object[] {AmfServiceImpl.class.getName()}, e);
		} finally {
			wfc.unregisterThread();
		}
		return wfc;
	}
	
	private void handleError(XLogger log, WorkFlowContext wfc, String msg, Object[] parms, Throwable e) {
		String newMsg = MessageFormat.format(msg, parms);
		log.logException(newMsg, e);
		setStatus(wfc, 1, e.getMessage());
	}
	
	private void setStatus(WorkFlowContext wfc, int basicStatus, String advStatus) {
		wfc.setBasicStatus(basicStatus);
		if (advStatus != null) {
			wfc.setAdvancedStatus(advStatus);
		}
	}
}
