/*
 * Stand-in for the workflow engine's WorkFlowException.
 */
package com.sterlingcommerce.woodstock.workflow;

public class WorkFlowException extends Exception {
}
