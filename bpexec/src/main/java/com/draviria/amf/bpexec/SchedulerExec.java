/*
 * Finds delivery combinations that are due, matches each to its best active rule and communication
 * profile, and keeps the SFTP and CD jobs that have no error. These are written as a JOB_LIST XML
 * document into the workflow under AMFOUT/RESULT. A row in scheduler_status serves as a running
 * flag across runs: execute waits for it to be false, sets it, and clears it in finally. Each run
 * is recorded as an amf_session row, with progress and errors as amf_event rows under the same
 * session id. SITEID is static, so the value set by the latest run is what every call in the JVM
 * sees.
 */
package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.workflow.Document;
import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.postgresql.util.PGobject;
import org.stringtree.json.JSONReader;

public class SchedulerExec {

  private static final String SELECT_DELIVERY=
  	"select DISTINCT sender, receiver, message_type "
  	+ "from amf_delivery where next_time <= now() and deleted=false and locked=false";

  /**
   * The wildcard '*' matches any value. Sorting the tuple descending puts concrete values that
   * start with a letter or digit above '*' in byte order, so the most specific rule wins, with
   * sender compared first. For example, a rule for sender "ACME" is chosen over one for sender
   * '*'.
   */
  private static final String SELECT_RULE =
    "SELECT action_id "
    + "FROM amf_comm_rule "
    + "WHERE (sender = ? or sender = '*') AND (receiver = ? or receiver = '*') AND (msg_type = ? or msg_type = '*') and active=true "
    + "ORDER BY (sender, receiver, msg_type) DESC LIMIT 1";

  /**
   * protocol_id is matched against the action_id of the chosen rule.
   */
  private static final String SELECT_ACTION = "select profile_name, protocol_name, parameter "
  	           + "from amf_comm_profile " + "where protocol_id=?";
           
  /**
   * The nine placeholders are bound in sessionStartSQL in the same order, and session_start and
   * create_time get the same timestamp.
   */
  private static final String INSERT_SESSION_START =
    "insert into amf_session (session_id, session_start, status, create_time, created_by, username, workflow_name, instance_id, site_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
  private static final String UPDATE_SESSION_END =
    "update amf_session set session_end=?, status=? where session_id=?";
    
  /**
   * message_id may be null, and every call in this class passes null.
   */
  private static final String INSERT_EVENT = 
    "insert into amf_event (event_id, session_id, message_id, status, text, create_time, created_by) values (?, ?, ?, ?, ?, ?, ?)";
    
  private static final String GET_MESSAGE_ID =
    "select message_id from amf_session_rel where session_id=?";
    
  private static final String UPDATE_MSG_FILENAME=
    "update amf_message set file_name=? where message_id=?";
    
  /**
   * The same rule as SELECT_RULE: the best matching active one.
   */
  private static final String GET_DELIVERY_MODE =
    "select delivery, bp_name from amf_comm_rule where (sender=? or sender='*') and (receiver=? or receiver='*') and (msg_type=? or msg_type='*') and active=true "
    + "ORDER BY (sender, receiver, msg_type) DESC LIMIT 1";
  
  /**
   * Recorded as created_by on the sessions and events written here. The caller's user name goes
   * into the username column instead.
   */
  private static final String SERVICE_USER="scheduler";
  
  /**
   * Set by execute once the running flag is held, and read by addJobsToWorkFlow. It is null until
   * a run reaches that point.
   */
  private static String SITEID=null;
  
  /**
   * The steps run in this order: take the flag, write the session row, read the jobs, enrich them,
   * filter them, and write them out. The finally block then releases the flag and closes the
   * session. status changes to Failed only in the catch block, so any run that does not throw ends
   * its session as Completed.
   */
  public static void execute(WorkFlowContext wfc) {

    String status="Completed";
    // One id ties together the session row and every event of this run.
    UUID sessionId=UUID.randomUUID();
    try {
      List< WFJob> jobs;
      String user=(String) wfc.getWFContent("AMF/UserName");
      String bpname=(String) wfc.getWFContent("AMF/BPName");
      String instance=(String) wfc.getWFContent("AMF/InstanceId");
      String siteId="";
      // Only an exception falls back to the empty string. A null value stays null.
      try{siteId=(String) wfc.getWFContent("AMF/SiteId");} catch (Exception e){siteId="";}

      // wait until no other scheduler run holds the running flag, then take it
      boolean running=true;
      while(running) {
      	// When no status row exists, this run inserts one already set to running and proceeds
      	// without checking further.
      	if(!isSchedulerStatusExists()) {
      		addSchedulerStatus();
      		running=true;
      		break;
      	}
	      	// Polls every 15 seconds while the flag is true, with no limit on the number of waits.
	      	running=isSchedulerRunning();
	      	if(running) {
	      		Thread.sleep(1000*15); // sleep for 15 seconds
	      	} else {
	      		// Only a row currently false is switched to true. If another run switched it first,
	      		// none is, and the wait goes on.
	      		running=true;
	      		if (updateSchedulerStatus(true))
	    				break;
	      	}
      } 
    	// Published only after this run holds the flag.
    	SITEID=siteId;
 
    	//Get the jobs for scheduling
      jobs = selectWFJobsSQL();
      // The session row starts as Completed. sessionEndSQL overwrites the status at the end.
      sessionStartSQL(sessionId, status, SERVICE_USER,user, bpname, instance, siteId);
      // Set before the jobs are written, so that a parameter whose handler sets Failed leaves it.
      wfc.setWFContent("AMF/DB/Status", "Completed");
      if (jobs.size()>0) {
          // The count logged here is of all due combinations, before enrichment and filtering.
          eventSQL(sessionId, null, status, new StringBuilder()
                       .append(jobs.size()).append(" jobs found for scheduling ..").toString(), SERVICE_USER);
          AmfLogger.getLogger().info(new StringBuilder().append("Session Started ").append(sessionId).toString());
          AmfLogger.getLogger().info("Retrieved job list ");
          //Enrich the jobs with action details and scheduling details
          enrichJobs(wfc, jobs);
          AmfLogger.getLogger().info("Enrich of Jobs completed");
          // Evaluate the rules and filter out jobs not eligible currently
          jobs = evaluateJobs(sessionId, jobs);
          AmfLogger.getLogger().info("Evaluation of Jobs completed");
          //Add the job details to the workflow
          addJobsToWorkFlow(wfc, jobs, sessionId);
          AmfLogger.getLogger().info("Adding of Jobs to Workflow completed");
      } else {
      	eventSQL(sessionId, null, status, "No jobs found for scheduling ..", SERVICE_USER);
      }  
      
    } catch (Exception e) {
      // The trace goes to the log, the message goes to the workflow status, and an event records
      // the failure before the rethrow.
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      AmfLogger.getLogger().severe(sw.toString());
      AmfLogger.getLogger().severe(sw.toString());
      e.printStackTrace();
      wfc.setWFContent("AMF/DB/Status", "Failed");
      wfc.setWFContent("AMF/DB/StatusText", e.getMessage());
      status = "Failed";
      eventSQL(sessionId, null, status, new StringBuilder().append("Failed to retrieve schedule: ").append(e.getMessage()).toString(), SERVICE_USER);
      throw new RuntimeException(e);
    } finally {
    		updateSchedulerStatus(false); //clear status
    		// Close the session, with status Failed when the run failed
    		sessionEndSQL(sessionId, status);
    }
  }
  
  
  /**
   * Keeps the jobs whose action type is SFTP or CD and which have no error text. A job with an
   * error gets an Info event carrying that text. Jobs of any other type, including the XX marker
   * from enrichJobs, are dropped without an event.
   */
  private static List<WFJob> evaluateJobs(UUID sessionId, List<WFJob> jobs) throws Exception {
    List<WFJob> eligibleJobs=new ArrayList<>();
    
    for (WFJob job : jobs) {
        if ((job.actionType.equals("SFTP") || job.actionType.equals("CD"))) {
          if (job.error!=null) {
            eventSQL(sessionId, null, "Info", job.error, SERVICE_USER);
          } else {

            eligibleJobs.add(job);
  
            String val = new StringBuilder().append(job.sender).append("/").append(job.receiver).append("/")
                                         .append(job.msgType).toString();
            eventSQL(sessionId, null, "Info", new StringBuilder().append("Found eligible comm job: ").append(val).toString(),
                             SERVICE_USER);
          }
        }
    }
    
    if (eligibleJobs.size()==0)
    	eventSQL(sessionId, null, "Info", "No eligible comm jobs found", SERVICE_USER);

    return eligibleJobs;  
  }


  /**
   * Writes one JOB element per job. Each holds the job fields, then inside ACTION_PARMS the
   * profile parameters with upper-cased keys as tag names, followed by the rule's delivery mode
   * and business process name. Only parameter values are passed through escapeXml. A failure on
   * one parameter is logged and sets the status to Failed, but the rest of the document is still
   * written.
   */
  private static void addJobsToWorkFlow(WorkFlowContext wfc, List<WFJob> jobs, UUID sessionId) throws Exception {
    
    // build the document
    Document doc = new Document();
    Writer writer=null;
    try { 
      // With no charset given, OutputStreamWriter uses the platform default encoding.
      writer = new OutputStreamWriter(doc.getOutputStream());
      writer.write("<JOB_LIST>\n");
      
      for (WFJob job : jobs) {
        writer.write("  <JOB>\n");
        writer.write(new StringBuilder().append("    <SENDER>").append(job.sender).append("</SENDER>\n").toString());
        writer.write(new StringBuilder().append("    <RECEIVER>").append(job.receiver).append("</RECEIVER>\n").toString());
        writer.write(new StringBuilder().append("    <MSGTYPE>").append(job.msgType).append("</MSGTYPE>\n").toString());
        writer.write(new StringBuilder().append("    <USERTYPE>").append(job.userType).append("</USERTYPE>\n").toString());
        writer.write(new StringBuilder().append("    <ACTION_ID>").append(job.actionId).append("</ACTION_ID>\n").toString());
        writer.write(new StringBuilder().append("    <ACTION_NAME>").append(job.actionName).append("</ACTION_NAME>\n").toString());
        writer.write(new StringBuilder().append("    <ACTION_TYPE>").append(job.actionType).append("</ACTION_TYPE>\n").toString());
        // Per-job values gathered while scanning the parameters. remoteFilename and
        // useSourceFileName decide the SFTP element written after the loop.
        String knownHostKeyId = null;
        String useSourceFileName = null;
        String operatingSystem = null;
        String remoteFilename=null;
        writer.write("    <ACTION_PARMS>\n");
        if (job.actionParms!=null) {
	        // Keys come in the parsed map's order, so operatingSystem is known only for keys
	        // visited after OPERATINGSYSTEM. Earlier keys fall into the plain branch below.
	        for (String key : job.actionParms.keySet()) {
	        	try{
	        		 if(key.equalsIgnoreCase("OPERATINGSYSTEM"))
	                 		operatingSystem =job.actionParms.get(key);
	        		
	               // Takes the host key that matches the site prefix; for example, with SITEID
	               // "SDC01" only REMOTEKNOWNHOSTKEYFORSDC is taken. Both keys are still written
	               // out by the default branch.
	               if(key.equalsIgnoreCase("REMOTEKNOWNHOSTKEYFORSDC")  && SITEID.startsWith("SDC"))
	            	   knownHostKeyId = job.actionParms.get(key);
	               else if(key.equalsIgnoreCase("REMOTEKNOWNHOSTKEYFORRDC") && SITEID.startsWith("RDC"))
	            	   knownHostKeyId = job.actionParms.get(key);
	                	
	       			// Stored upper-cased, and later compared case-insensitively with "false".
	       			if(key.equalsIgnoreCase("UseSourceFileName")) {
	       				useSourceFileName=job.actionParms.get(key).toUpperCase();
	       				AmfLogger.getLogger().info(new StringBuilder().append("Use Source Filename:").append(useSourceFileName).toString());
	       			}      			
	       				String parm = key.toUpperCase();

							// For OS/390, REMOTEDISP is written in the same plain form as the
							// default branch.
							if (operatingSystem != null &&  operatingSystem.equalsIgnoreCase("OS/390") && 
									   key.equalsIgnoreCase("REMOTEDISP"))				
	       							  writer.write((String.format("      <%s>%s</%s>\n", parm, StringUtil.escapeXml(job.actionParms.get(key)), parm)));
		                	
							else if (operatingSystem != null &&  (operatingSystem.equalsIgnoreCase("Unix") || 
		                			operatingSystem.equalsIgnoreCase("OS/390") ||  operatingSystem.equalsIgnoreCase("OS/400")) 
		                			 && key.equalsIgnoreCase("REMOTEFILENAME")) {
								
								// For Unix, OS/390 and OS/400, the file name is wrapped in a CD
								// element, for example
								// <CD><REMOTEFILENAME>a.txt</REMOTEFILENAME></CD>.
								remoteFilename=job.actionParms.get(key);
								AmfLogger.getLogger().info(new StringBuilder().append("Got remote filename ").append(remoteFilename).toString());
								writer.write((String.format("      <%s><%s>%s</%s></%s>\n", "CD", parm, StringUtil.escapeXml(job.actionParms.get(key)), parm, "CD")));					   	    		    
							}
								
							else {
								// A value is taken when none was set yet or the earlier one is
								// non-empty. An earlier empty string is kept.
								if(key.equalsIgnoreCase("REMOTEFILENAME")) {
									if(remoteFilename == null || remoteFilename.length() != 0)
										remoteFilename = job.actionParms.get(key);
								}	
									// Any key not matched above is written as <KEY>value</KEY>,
									// with the key upper-cased.
									writer.write((String.format("      <%s>%s</%s>\n", parm, StringUtil.escapeXml(job.actionParms.get(key)), parm)));
							}
	        	} catch (Exception e) {
                 	// A failing key is logged and marks the workflow Failed, and the loop
                 	// continues with the next key.
                 	StringWriter sw = new StringWriter();
             	    	e.printStackTrace(new PrintWriter(sw));
             	    	AmfLogger.getLogger().severe(sw.toString());
             			wfc.setWFContent("AMF/DB/Status", "Failed");
             			wfc.setWFContent("/AMF/DB/StatusText", sw.toString());
             	}
	        	
	        }//for
	        AmfLogger.getLogger().info("Processed all the keys");	      
        }
        
        try {
			// When UseSourceFileName is false, the collected remote file name is repeated inside
			// an SFTP element. If no REMOTEFILENAME key was seen, null is passed to escapeXml.
			if(useSourceFileName != null && useSourceFileName.equalsIgnoreCase("false")) {
				writer.write((String.format("      <%s><%s>%s</%s></%s>\n", "SFTP", "REMOTEFILENAME", StringUtil.escapeXml(remoteFilename), "REMOTEFILENAME","SFTP")));
			}
	    } catch (Exception e) {
             	StringWriter sw = new StringWriter();
         	    	e.printStackTrace(new PrintWriter(sw));
         	    	AmfLogger.getLogger().severe(sw.toString());
         			wfc.setWFContent("AMF/DB/Status", "Failed");
         			wfc.setWFContent("/AMF/DB/StatusText", sw.toString());
        }
	     
        //Add to the jobs document the deliver mode from the rule
        Map<String, String> result = selectDeliveryModeSQL(job.sender, job.receiver, job.msgType);
        // With no matching rule the map is empty, and String.format writes a null argument as the
        // text "null" in both elements.
        writer.write(String.format("      <%s>%s</%s>\n", "DELIVERMODE", result.get("delivery"), "DELIVERMODE"));
        writer.write(String.format("      <%s>%s</%s>\n", "BPNAME", result.get("bp_name"), "BPNAME"));
        writer.write("    </ACTION_PARMS>\n");
        writer.write("  </JOB>\n");
        AmfLogger.getLogger().info("JOB Completed");
      }
      writer.write("</JOB_LIST>\n");
      AmfLogger.getLogger().info("Job List Completed");
    } finally {
      // Closing the writer flushes its buffer, so the document holds the full XML when it is
      // handed to the workflow below.
      IoUtil.close(writer);
    }

    // And add it to the workflow
    wfc.putDocument("AMFOUT/RESULT", doc);
    AmfLogger.getLogger().info("AMFOUT put document completed");
  }

	/**
	 * With no matching rule a job gets type "XX" and no error. A rule without a profile gives "XX"
	 * plus an error text. If the parameters cannot be parsed, actionParms stays null and the job
	 * keeps its type, with an error text.
	 */
	private static void enrichJobs(WorkFlowContext wfc, List<WFJob> jobs) {

		// Jobs are changed in place, so the caller's list sees the new fields.
		for (WFJob job : jobs) {
			UUID actionId = selectRuleActionSQL(job);
			if (actionId != null) {
				Map<String, Object> action = selectActionSQL(actionId);
				if (action != null) {
					job.actionId = actionId;
					job.actionName = (String) action.get("profile_name");
					job.actionType = (String) action.get("protocol_name");
					// A null column, or JSON that is not an object, ends in the catch below and
					// leaves the job with only an error text.
					PGobject obj = (PGobject) action.get("parameter");
					try {
						@SuppressWarnings("unchecked")
						Map<String, String> parms = (Map<String, String>) new JSONReader().read(obj.getValue());
						job.actionParms = parms;
           
					} catch (Exception e) {
						job.error = new StringBuilder().append("could not parse action parms, skipping... ")
							.append(e.getMessage()).toString();
						System.err.println(job.error);
					}
				} else {
					job.actionType = "XX";
					job.error = String.format("Action cannot be found [%s] for combination [%s], message cannot be processed",
					                            actionId.toString(),
					                            new StringBuilder().append(job.sender).append("/").append(job.receiver)
					                                               .append("/").append(job.msgType).toString());
				}
			} else {
				// Because error is null, evaluateJobs drops this job without writing an event.
				job.actionType = "XX";
				job.error = null;
			}
		}
	}

	/**
	 * Returns the first matching profile row, or null when there is none.
	 */
	private static Map<String, Object> selectActionSQL(UUID actionId) {
		Map<String, Object> action = null;

		List<Map<String, Object>> list = CrdbQueryUtil.run(SELECT_ACTION, actionId);
		if (list.size() > 0) {
			action = list.get(0);
		}
		return action;
	}

	/**
	 * Returns the first amf_session_rel row for the session, or null when there is none.
	 */
	private static Map<String, Object> selectMessageIdSQL(UUID sessionId) {
		Map<String, Object> messageObj = null;

		List<Map<String, Object>> list = CrdbQueryUtil.run(GET_MESSAGE_ID, sessionId);
		if (list.size() > 0) {
			messageObj = list.get(0);

		} 
		return messageObj;
	}

	/**
	 * Returns the action id of the single best rule, or null when no active rule matches.
	 */
	private static UUID selectRuleSQL(String sender, String receiver, String msgType) {
		UUID actionId = null;
		List<Map<String, Object>> rows = CrdbQueryUtil.run(SELECT_RULE, sender, receiver, msgType);
		if (rows.size() > 0) {
			actionId = (UUID) rows.get(0).get("action_id");
		}
		return actionId;
	}

	/**
	 * Looks only at the first row. With no row it reports not running.
	 */
	private static boolean isSchedulerRunning() {
		boolean status=false;
		List<Map<String, Object>> rows = CrdbQueryUtil.run("SELECT running FROM scheduler_status");
		if (rows.size() > 0) {
			status = (Boolean) rows.get(0).get("running");
		}
		return status;
	}
	
	/**
	 * True when any status row exists, whatever its running value.
	 */
	private static boolean isSchedulerStatusExists() {
		List<Map<String, Object>> rows = CrdbQueryUtil.run("SELECT running FROM scheduler_status");
		if (rows.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * The row is inserted already running, so the calling run holds the flag at once.
	 */
	private static void addSchedulerStatus() {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		UUID schedulerId=UUID.randomUUID();
		CrdbQueryUtil.run("insert into scheduler_status (scheduler_id, running, create_time, update_time) values (?, ?, ?, ?)",
              schedulerId, true, ts, ts);
	}

	/**
	 * Only rows in the opposite state change. status=true turns false rows true and leaves rows
	 * already true alone. The result tells whether a row changed.
	 */
	private static boolean updateSchedulerStatus(boolean status) {
		// Example: when the row is already running=true, a call with true matches no row, count is
		// 0, and false is returned, so execute keeps waiting.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		return (Integer) CrdbQueryUtil.run("update scheduler_status set running=?, update_time=? where running=?",
              status, ts, !status).get(0).get("count") > 0;
	}		

	/**
	 * Returns an empty map rather than null when no rule matches.
	 */
	private static Map<String, String> selectDeliveryModeSQL(String sender, String receiver, String msgType) {
		Map<String, String> result = new HashMap<>();
		List<Map<String, Object>> rows = CrdbQueryUtil.run(GET_DELIVERY_MODE, sender, receiver, msgType);
		if (rows.size() > 0) {
			result.put("delivery", (String) rows.get(0).get("delivery"));
			result.put("bp_name", (String) rows.get(0).get("bp_name"));
		}
		return result;
	}

	private static UUID selectRuleActionSQL(WFJob job) {

		return selectRuleSQL(job.sender, job.receiver, job.msgType);
	}
	
	private static void sessionStartSQL(UUID sessionId, String status, String createdBy, String user, String wfname, String instance, String siteId) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
	    
	    CrdbQueryUtil.run(INSERT_SESSION_START,
	              sessionId, ts, status, ts, createdBy, user, wfname, instance, siteId);

	}
	
	private static void sessionEndSQL(UUID sessionId, String status) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
	    CrdbQueryUtil.run(UPDATE_SESSION_END, ts, status, sessionId);
	}
	
	/**
	 * The file name is bound first and the message id second, matching the placeholder order.
	 */
	private static void updateFilenameSQL(UUID messageId, String newFilename) {
	    CrdbQueryUtil.run(UPDATE_MSG_FILENAME, newFilename, messageId);
	   
	}
	
	/**
	 * Each event gets its own random id and the current time.
	 */
	private static void eventSQL(UUID sessionId, UUID messageId, String status, String text, String createdBy) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		UUID eventId=UUID.randomUUID();
		
	    CrdbQueryUtil.run(INSERT_EVENT, eventId, sessionId, messageId, status, text, ts, createdBy);
	}
	
	/**
	 * Reads the distinct due sender, receiver and type combinations that are neither deleted nor
	 * locked, joined to the receiving user. Under AMF_BUILD PROVIDERS, an authentication_type of
	 * LDAP maps to DMZ; in other builds, a user_type of External maps to DMZ. Any other value maps
	 * to TR.
	 */
	private static List<WFJob> selectWFJobsSQL() {
	    List<WFJob> jobs = new ArrayList<>();
	    String query;
	    Map<String, String> env = System.getenv();	    
	  	
	    // AMF_BUILD must be present in the environment, since its value is compared directly.
	    if (env.get("AMF_BUILD").equalsIgnoreCase("PROVIDERS")) { 	
	    	query="select DISTINCT sender, receiver, message_type, u.authentication_type " + 
	  	      "from amf_delivery, amf_user u" + 
	  	      " where next_time <= now() and deleted=false and locked=false"
	  	      + " and receiver=u.user_name";
	    }else {
	    	query="select DISTINCT sender, receiver, message_type, u.user_type " + 
	    	      "from amf_delivery, amf_user u" + 
	    	      " where next_time <= now() and deleted=false and locked=false"
	    	      + " and receiver=u.user_name";
	    }
	    
	    List<Map<String, Object>> list = CrdbQueryUtil.run(query);

	    // Example: a PROVIDERS row with authentication_type "ldap" gets userType DMZ, because the
	    // comparison ignores case.
	    for (Map<String, Object> row : list) {
	      WFJob job = new WFJob();
	      job.sender = (String) row.get("sender");
	      job.receiver = (String) row.get("receiver");
	      job.msgType =  (String) row.get("message_type");
	      if (env.get("AMF_BUILD").equalsIgnoreCase("PROVIDERS")) {
		      if (((String) row.get("authentication_type")).equalsIgnoreCase("LDAP")) {
		        job.userType="DMZ";
		      } else {
		        job.userType="TR";
		      }
	      }else {
		      if (((String) row.get("user_type")).equalsIgnoreCase("External")) {
		          job.userType="DMZ";
		        } else {
		          job.userType="TR";
		        }
	      }

	      jobs.add(job);
	    }
	    
	    return jobs;
	  }

}
