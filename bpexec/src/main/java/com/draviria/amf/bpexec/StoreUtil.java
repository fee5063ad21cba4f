/*
 * Writes a stream to storageRoot/yyyy/mmm/dd/sender/messageId and returns the part of that path
 * after the root. It creates the directory if needed and refuses sender values that resolve
 * outside the day directory.
 */
package com.draviria.amf.bpexec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StoreUtil {
	
	public static String storeData(InputStream is, String storageRoot, String sender, String messageId) throws FileNotFoundException, IOException {
    	long currentTime = System.currentTimeMillis();
		
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(currentTime);
    	// SimpleDateFormat uses the default locale, so the month abbreviation depends on it, and
    	// lowercasing turns "Mar" into "mar".
    	String datePath = (new SimpleDateFormat("yyyy/MMM/dd").format(cal.getTime())).toLowerCase();		
    	String path = datePath + "/" + sender;
    	
    	String fullpath = storageRoot + "/" + path;
    	File f = new File(fullpath); 
    	String basePath = new File(storageRoot + "/" + datePath).getCanonicalPath();
    	String targetPath = f.getCanonicalPath();
    	// Canonical paths resolve ".." segments, so a sender such as "../x" lands outside the day
    	// directory and is rejected. An empty sender resolves to the day directory itself and
    	// passes.
    	if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
    		throw new IOException("invalid sender path [" + sender + "]");
    	String fileName = fullpath + "/" + messageId;
		boolean success = false;
		int count = 0;
		// Makes up to three mkdirs attempts, three seconds apart, and stops if the thread is
		// interrupted; an existing directory succeeds on the first pass.
		do {
	    	if (f.exists() && f.isDirectory()) {
	    		success = true;
				IoUtil.copy(is, new FileOutputStream(fileName));
	    	} 
	    	else {
				if (f.mkdirs()) {
					success = true;
					IoUtil.copy(is, new FileOutputStream(fileName));
				}
				else {
					try {
						Thread.sleep(3000); // wait for 3 seconds 
					} catch (InterruptedException e) {
						e.printStackTrace();
						// keep the interrupt and stop retrying
						Thread.currentThread().interrupt();
						break;
					}
				}
				// count only grows when the directory is missing and mkdirs fails, so a sleep
				// precedes every retry.
				count++;
	    	}
		}
		while (!success && count < 3);  
			
    	// Exhausted or interrupted retries end in a RuntimeException rather than the declared
    	// IOException.
    	if (!success)
    		throw(new RuntimeException("could not create path [" + fullpath + "]"));
    	
    	return(path + "/" + messageId);
	}
}
