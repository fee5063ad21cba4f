/*
 * Static helpers for reading typed workflow values, pulling bracketed error codes out of status
 * text and turning them into search links, filling placeholder templates, escaping XML text and
 * looking up the local host name. The workflow getters treat both a missing value and the literal
 * string "null" as absent.
 */
package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	
	/**
	 * Any parse failure, including null or "12a", returns defaultVal instead of throwing.
	 */
	public static int safeInt(String val, int defaultVal) {
		int result = defaultVal;
		try {
			result = Integer.parseInt(val);
		}
		catch (Exception e) {
		}
		return result;
	}
	
public static UUID getUUID(WorkFlowContext wfc, String val) {
		
		UUID id = null;
    	
		String uval = (String)wfc.getWFContent(val);
        // A malformed UUID string is not caught and throws IllegalArgumentException.
        if (uval != null && !uval.equals("null"))
        	id = UUID.fromString(uval);
       
        return id;
	}
	
	public static Timestamp getTimestamp(WorkFlowContext wfc, String val) {
		
		Timestamp ts = null;
    	
		String tval = (String)wfc.getWFContent(val);
        // The stored value is read as epoch milliseconds; non-numeric text throws
        // NumberFormatException.
        if (tval != null && !tval.equals("null"))
        	ts = new Timestamp(Long.parseLong(tval));
		
        return ts;
	}
	
	public static Long getLong(WorkFlowContext wfc, String val) {
		
		Long result = Long.valueOf(0);
    	
		String tval = (String)wfc.getWFContent(val);
        if (tval != null && !tval.equals("null"))
        	result = Long.parseLong(tval);
		
        return result;
	}
	
	public static Boolean getBoolean(WorkFlowContext wfc, String val) {
		
		Boolean flag = false;
    	
		String tval = (String)wfc.getWFContent(val);
        if (tval != null && !tval.equals("null"))
        	flag = Boolean.valueOf(tval);
		
        return flag;
	}
	
	/**
	 * Any failure, such as a ClassCastException when the content is not a String, returns
	 * defaultVal. An empty string is returned as is.
	 */
	public static String getString(WorkFlowContext wfc, String val, String defaultVal) {
		try {
			String sval = (String)wfc.getWFContent(val);
			if (sval == null)
				sval = defaultVal;
	        return sval;
		}
		catch (Exception e) {
			return (defaultVal);
		}
	}
	
	/**
	 * Each frame is followed by a newline; an empty array yields "".
	 */
	public static String getString(StackTraceElement[] arr)
	{
		String result = "";
		
		for (StackTraceElement elem : arr)
		{
			result += elem.toString() + "\n";
		}
		
		return result;
	}
	
	 /**
	  * Returns the first bracketed run of uppercase letters and digits, so "copy failed
	  * [XLATE0263] rc=8" gives "XLATE0263". No match gives "".
	  */
	 public static String getErrorCode(String cdErrorStatus) {
	        
	        // ConnectDirect error message IDs between brackets: [XLATE0263]
	        String pattern = "\\[([A-Z0-9]+)\\]";
	        Pattern r = Pattern.compile(pattern);
	        Matcher m = r.matcher(cdErrorStatus);
	        
	        if (m.find ()) {
	        	return m.group(1);
	        }
	      
			return "";
	    }
	    
	    
	 
	 public static String formatErrorCodeForGoogleSearch(String cdErrorStatus) {
		 
		   String errorCode = getErrorCode(cdErrorStatus);
		   
		   int pos = cdErrorStatus.indexOf(errorCode);
		   // The empty check is needed because indexOf("") is 0. The anchor replaces the code text
		   // while leaving its brackets, so "x [AB1] y" becomes "x [<a ...>AB1</a>] y".
		   if (pos != -1 && !errorCode.isEmpty()) {
		    
			   String formatted = cdErrorStatus.substring(0, pos)
					   + "<a href=\"" + "https://www.google.com/search?q=Connect Direct Message ID " + errorCode + "\" target=\"blank\" style=\"cursor:pointer;\">" + errorCode + "</a>"
					   + cdErrorStatus.substring(pos + errorCode.length());
			   
			   return formatted;
		   }
		 
		// just return as is if error code not found in status string 
		 return cdErrorStatus;
	 }
	
	public static String formatString( String format, Map<String, Object> msg) {
		
		try{
			// Every occurrence of "." plus file_type is removed, so "a.csv" with type "csv" gives
			// "a".
			String noext = ((String)msg.get("file_name")).replace("."+msg.get("file_type"), "");
			
            format = format.replace("${sender}", (String)msg.get("sender"));
            format = format.replace("${receiver}", (String)msg.get("receiver"));
            format = format.replace("${mtype}", (String)msg.get("message_type"));
            format = format.replace("${fname}", (String)msg.get("file_name"));
            format = format.replace("${fnoext}", noext);
			// add host
            String host = getHostname();
            format = format.replace("${host}", host);

            // The clock values are only computed when a placeholder is still left after the fixed
            // ones.
            if(format.contains("${")) {
	            
	            // Get current time
	            LocalDateTime current = LocalDateTime.now();
	            String dd = String.format("%02d",current.getDayOfMonth());
	            // ${mm} is the month and ${MM} the minute, the reverse of SimpleDateFormat
	            // letters.
	            String mm = String.format("%02d",current.getMonth().getValue());
	            String yyyy = String.format("%d",current.getYear());
	            // ${yy} is the last two digits of the four-digit year.
	            String yy =  yyyy.substring(2,4);
	            String hh = String.format("%02d",current.getHour());
	            String MM = String.format("%02d",current.getMinute());
	            String ss = String.format("%02d",current.getSecond());
	            
	            format = format.replace("${dd}", dd);
	            format = format.replace("${mm}", mm);
	            format = format.replace("${yy}", yy);
	            format = format.replace("${yyyy}", yyyy);
	            format = format.replace("${hh}", hh);
	            format = format.replace("${MM}", MM);
	            format = format.replace("${ss}", ss);
	            
	            Date date= new Date();
	            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	            SimpleDateFormat dateUnderscoreTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	            
	            format = format.replace("${datetime}", dateTimeFormat.format(date) );
	            format = format.replace("${date_time}", dateUnderscoreTimeFormat.format(date) );
            }
		}
		catch(Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			AmfLogger.getLogger().info("Run Task Sys Opts Format Exception:\n" + sw.toString());
		}
		
		return format;
	}
	
	/**
	 * The value as XML element text, with &, < and > escaped. null stays null.
	 */
	public static String escapeXml(Object value) {
		if (value == null)
			return null;
		// Ampersands are replaced first, so the entities added afterwards are not escaped again.
		// Quotes are left as they are.
		return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Falls back to "unknown" when the local host cannot be resolved.
	 */
	public static final String getHostname() {
	    String hostname;
	    try {
	        InetAddress ip = InetAddress.getLocalHost();
	        hostname = ip.getHostName();
	    } 
	    catch (UnknownHostException e) {
	        hostname = "unknown";
	    }
	    return hostname;
	}

}
