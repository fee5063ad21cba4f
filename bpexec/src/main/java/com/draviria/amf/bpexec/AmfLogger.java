/*
 * Sends every message through one named java.util.logging logger that appends to a file under the
 * AMF_HOME logs directory. Each write method and getLogger calls init until init has succeeded, so
 * the file handler is attached on first use. init is synchronized, so two first calls running at
 * once do not both attach it.
 */
package com.draviria.amf.bpexec;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AmfLogger {

	  /**
	   * Becomes true only after the file handler was created; while it stays false, every logging
	   * call runs init again.
	   */
	  static boolean 		INITIALIZED=false;
	  static String         LOGGER_NAME="AMF_SERVICE_LOGGER";
	  static Logger 		logger = Logger.getLogger(LOGGER_NAME);
	  private static FileHandler    fileTxt;
	  private static SimpleFormatter formatterTxt;

	  public static synchronized void init() {

		if (!INITIALIZED) {
			Logger log = Logger.getLogger("");
			Handler[] handlers = log.getHandlers();
			 // Drops the root logger's console handler when it is the first handler, so records
			 // from this logger, which also pass up to the root, are not printed to the console as
			 // well.
			 if(handlers.length > 0 && handlers[0] instanceof ConsoleHandler) {
	            log.removeHandler(handlers[0]);
	         }
			logger.setLevel(Level.INFO);
			INITIALIZED = false;
		    try {
				fileTxt = new FileHandler(System.getenv("AMF_HOME") + "/logs/" + "amf_service.log", true);
				INITIALIZED=true;
			} catch (SecurityException | IOException e) {
				e.printStackTrace();
			}
			// Create txt Formatter
		    formatterTxt = new SimpleFormatter();
		    if (fileTxt != null) {
		    	fileTxt.setFormatter(formatterTxt);
		    	logger.addHandler(fileTxt);
		    }
		}
	}

	public static void  writeInfo(String info)  { 
		if (!INITIALIZED) {
			init();
		}
		Logger logger = Logger.getLogger(LOGGER_NAME);
		logger.info(info); 
	}

	public static void   writeWarning(String info)  { 
		if (!INITIALIZED) {
			init();
		}
		Logger logger = Logger.getLogger(LOGGER_NAME);
		logger.warning(info); 
	}

	public static void   writeError(String info)  { 
		if (!INITIALIZED) {
			init();
		}
		Logger logger = Logger.getLogger(LOGGER_NAME);
		logger.severe(info); 
	}

	public static Logger getLogger() {
		if (!INITIALIZED) {
			init();
		}
		return Logger.getLogger(LOGGER_NAME);
	}
}
