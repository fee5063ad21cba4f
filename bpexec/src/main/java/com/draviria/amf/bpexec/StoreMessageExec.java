package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.workflow.Document;
import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class StoreMessageExec {
    
	/**
	 * LocalDateTime carries no zone, so getMap attaches the JVM default zone before turning the
	 * result into epoch milliseconds.
	 */
	public static LocalDateTime getDateFromString(String string, DateTimeFormatter format) {
		return LocalDateTime.parse(string, format);
	}

	/**
	 * Instant.parse accepts only the ISO-8601 instant form in UTC, ending in "Z"; other text
	 * throws DateTimeParseException.
	 */
	public static Instant getDateFromString2(String string) {
		return Instant.parse(string);
	}
	
	private static Map<String, String> getMap(WorkFlowContext wfc, String messageId, String fpath) {
		String cntl = (String)wfc.getWFContent("AMF/ControlNo");
    	String nodeId = (String)wfc.getWFContent("AMF/NodeId");
    	String instanceId = (String)wfc.getWFContent("AMF/InstanceId");
    	// When no control number is set, node id and instance id are concatenated, so "n1" and
    	// "42" give "n142".
    	if (cntl == null || cntl.equals(""))
    		cntl = nodeId+instanceId;
    	
    	String fileName = (String)wfc.getWFContent("AMF/FileName");
    	// getLong yields 0 when the value is absent or the literal "null", so fsize is then "0".
    	Long fileSize = StringUtil.getLong(wfc, "AMF/MessageSize");
    	String fileType = (String)wfc.getWFContent("AMF/FileType");
    	// The file type falls back to the text after the last dot: "data.tar.gz" gives ".gz" and
    	// then "gz", and a name without a dot gives "bin".
    	if (fileType == null || fileType.equals("")) {
    		int lastIndex = fileName.lastIndexOf(".");
    		if (lastIndex == -1)
	    		fileType = "bin";
	    	else
	    		fileType = fileName.substring(lastIndex).replace(".", "");
    	}
    	
    	String messageType = (String)wfc.getWFContent("AMF/MessageType");
    	String origin = (String)wfc.getWFContent("AMF/Originator");
    	String receiver = (String)wfc.getWFContent("AMF/Receiver");
    	String sender = (String)wfc.getWFContent("AMF/Sender");
    	String siteId = (String)wfc.getWFContent("AMF/SiteId");
    	String user = (String)wfc.getWFContent("AMF/UserName");
    	
    	// received time
    	String receiveTime = (String)wfc.getWFContent("AMF/ReceiveTime");
    	String receiveTimeFormat = (String)wfc.getWFContent("AMF/ReceiveTimeFormat");
    	
    	// msecs match workaround
    	if (receiveTimeFormat.equalsIgnoreCase("yyyy-MM-dd HH:mm:ss.SSS")) {
    		int formatLength = ("yyyy-MM-dd HH:mm:ss.SSS").length();
    		int timeLength = receiveTime.length();
    		if (formatLength != timeLength && timeLength < formatLength) {
    			int diff = formatLength - timeLength;
    			for (int i=0 ; i<diff; i++) 
    		    	receiveTime = receiveTime + "0";
    		}
    	}
    	
    	Map<String, String> map = new HashMap<String,String>();
    	map.put("msgid", messageId);
		DateTimeFormatter format = DateTimeFormatter.ofPattern(receiveTimeFormat);
    	// The same wall-clock text yields different epoch milliseconds on hosts in different
    	// default time zones.
    	map.put("time", String.valueOf(getDateFromString(receiveTime, format).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()) );
    	map.put("sender", sender);
    	map.put("receiver", receiver);
    	map.put("mtype", messageType);
    	map.put("cntl", cntl);
    	map.put("fname", fileName);
    	map.put("fsize", String.valueOf(fileSize));
    	map.put("origin", origin);
    	map.put("instance", instanceId);
    	map.put("site", siteId);
    	map.put("node", nodeId);
    	map.put("user", user);
    	return map;
	}
	
	private static String storeData(WorkFlowContext wfc, String messageId) throws FileNotFoundException, IOException {
		String root = (String)wfc.getWFContent("AMF/StorageRoot");
		String sender = (String)wfc.getWFContent("AMF/Sender");
		// The returned path is relative to AMF/StorageRoot (date/sender/messageId), and that
		// relative path is what ends up in the JSON.
		return StoreUtil.storeData(wfc.getPrimaryDocument().getInputStream(), root, sender, messageId);
	}
	
	public static void execute(WorkFlowContext wfc)
	{
		try
    	{
        	// One random UUID serves both as the stored file name and as the "msgid" JSON field.
        	String messageId = java.util.UUID.randomUUID().toString();
        	
        	String filePath = storeData(wfc, messageId);
        	Map<String, String> map = getMap(wfc, messageId, filePath);
        	map.put("path", filePath);
			String val = new org.stringtree.json.JSONWriter().write(map);
    		Document doc = new Document();
    		// getBytes() encodes the JSON with the platform default charset.
    		doc.setBody(val.getBytes());
    		wfc.putPrimaryDocument(doc);
    		
    		// workflow status
    		wfc.setWFContent("AMF/DB/Status", "Completed");
    		
    		return;
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		wfc.setWFContent("AMF/DB/Status", "Failed");
    		wfc.setWFContent("AMF/DB/StatusText", ex.getMessage());
    		// The status fields are written before rethrowing, so they hold the failure even
    		// though the step itself fails.
    		throw new RuntimeException(ex);
    	}
	}
}
