/*
 * Stand-in for the workflow engine's service interface.
 */
package com.sterlingcommerce.woodstock.services;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;
import com.sterlingcommerce.woodstock.workflow.WorkFlowException;

public interface IService {

	WorkFlowContext processData(WorkFlowContext wfc) throws WorkFlowException;
}
