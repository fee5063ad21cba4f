/*
 * Runs the database side of a file delivery workflow, choosing an action from an operation name in
 * the workflow context. A "start" call claims a running flag for one sender, receiver and message
 * type, opens a session row, picks due deliveries, locks them and writes them as an XML message
 * list document. "msgstatus", "update" and "end" then mark a message as processing, record the
 * outcome and schedule retries, and close the session. State is shared through database tables and
 * through context keys such as AMF/SessionId, which start writes and update and end read back.
 */
package com.draviria.amf.bpexec;

import com.sterlingcommerce.woodstock.workflow.Document;
import com.sterlingcommerce.woodstock.workflow.WorkFlowContext;

import java.io.File;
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

public class DeliveryExec
{
	/**
	 * Row-locking select of pending deliveries for one sender, receiver and type, oldest first, at
	 * most 100 rows; getMessagesSQL runs its own query instead, which also requires next_time to
	 * be due.
	 */
	private static final String SELECT_DELIVERY =
		"select sender, receiver, message_type, message_id, time_queued, file_name, file_path, orig_file " +
			"from amf_delivery " +
			"where sender=? and receiver=? and message_type=? and deleted=false and locked=false " +
			"order by time_queued asc " +
			"limit 100 for update";

	private static final String INSERT_SESSION_START =
		"insert into amf_session (session_id, session_start, status, create_time, created_by, " +
			"username, workflow_name, instance_id) values (?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String UPDATE_SESSION_END =
		"update amf_session set session_end=?, status=? where session_id=?";

	private static final String INSERT_EVENT =
		"insert into amf_event (event_id, session_id, message_id, status, text, create_time, created_by, action_id) " +
			"values (?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String INSERT_SESSION_REL =
		"insert into amf_session_rel (relation_id, session_id, message_id, rel_type, create_time, created_by)" +
			" values (?, ?, ?, 'Input', ?, ?)";

	private static final String UPDATE_MESSAGE =
		"update amf_message set status=?, status_time=?, can_requeue=? " + "where message_id=?";

	private static final String UPDATE_DELIVERY =
		"update amf_delivery set next_time=?, status='Retrying' where message_id=?";

	private static final String LOCK_DELIVERY =
		"update amf_delivery set locked=true where message_id=?";

	private static final String DELETE_DELIVERY =
		"update amf_delivery set deleted=true where message_id=?";

	/**
	 * Retries are counted by matching event text, so the text written in doUpdate must keep the
	 * "Message will retry" prefix or the backoff in getNextInterval restarts from zero attempts.
	 */
	private static final String SELECT_RETRY_ATTEMPTS =
		"select count(*) attempts from amf_event where message_id=? and text like 'Message will retry%' ";

	/**
	 * Written as created_by on the events and session relations that doUpdate records.
	 */
	private static final String SERVICE_USER = "delivery";

	/**
	 * Entry point called by the workflow; AMF/DB/Status is set to Completed only when the chosen
	 * operation returns normally.
	 */
	public static void execute( WorkFlowContext wfc )
	{
		try
		{
			// The name is lowercased, so "Start" and "START" both select doStart; a null or
			// unknown name fails the call.
			String op = ( String ) wfc.getWFContent( "AMF/DB/CurrentOperation" );
			if ( op == null )
				throw new Exception( "Delivery operation not specified in AMF/DB/CurrentOperation" );
			op = op.toLowerCase();
			if ( op.equals( "start" ) )
			{
				AmfLogger.getLogger().info( "Starting Delivery Exec" );
				doStart( wfc );
			}
			else if ( op.equals( "update" ) )
			{
				AmfLogger.getLogger().info( "Updating Delivery Exec" );
				doUpdate( wfc );
			}
			else if ( op.equals( "msgstatus" ) )
			{
				AmfLogger.getLogger().info( "Message Status Delivery Exec" );
				doStatus( wfc );
			}

			else if ( op.equals( "end" ) )
			{
				AmfLogger.getLogger().info( "Ending Delivery Exec" );
				doEnd( wfc );
			}

			else
				throw new Exception( "Delivery operation invalid in AMF/DB/CurrentOperation" );
			wfc.setWFContent( "AMF/DB/Status", "Completed" );
		}
		catch ( Exception e )
		{
			// On any failure the stack trace is logged and stored in AMF/DB/StatusText, then
			// rethrown wrapped so the workflow step itself fails too.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			AmfLogger.getLogger().severe( sw.toString() );
			wfc.setWFContent( "AMF/DB/Status", "Failed" );
			wfc.setWFContent( "AMF/DB/StatusText", sw.toString() );
			throw new RuntimeException( e );
		}
	}

	/**
	 * Marks the current message as Processing in amf_message with requeue disabled while it is in
	 * flight.
	 */
	private static void doStatus( WorkFlowContext wfc ) throws Exception
	{
		UUID messageId = StringUtil.getUUID( wfc, "CURRENT_MSG/MSG/MESSAGE_ID" );
		messageUpdateSQL( messageId, "Processing", false );
	}

	/**
	 * Claims the running flag, opens a session, selects and locks due deliveries, and writes them
	 * to the AMFOUT/RESULT document; the session id is placed in the context first so that update
	 * and end can relate to it.
	 */
	private static void doStart( WorkFlowContext wfc )
		throws Exception
	{
		UUID sessionId = UUID.randomUUID();
		wfc.setWFContent( "AMF/SessionId", sessionId.toString() );
		String sender = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/SENDER" );
		String receiver = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/RECEIVER" );
		String msgtype = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/MSGTYPE" );
		String bpname = ( String ) wfc.getWFContent( "AMF/BPName" );
		String instance = ( String ) wfc.getWFContent( "AMF/InstanceId" );
		String user = ( String ) wfc.getWFContent( "AMF/UserName" );
		String actionType = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/ACTION_TYPE" );
		// An empty remote file name means each message keeps its own file_name in the list; a CD
		// or SFTP remote file name replaces it for every message.
		String remoteFilename = "";
		try
		{
			if ( actionType != null && actionType.equalsIgnoreCase( "CD" ) )
				remoteFilename = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/ACTION_PARMS/CD/REMOTEFILENAME" );
		}
		catch ( Exception e )
		{
			remoteFilename = "";
		}
		try
		{
			if ( remoteFilename == null || remoteFilename.length() == 0 )
			{
				if ( actionType != null && actionType.equalsIgnoreCase( "SFTP" ) )
					remoteFilename = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/ACTION_PARMS/SFTP/REMOTEFILENAME" );
				else
					remoteFilename = "";
			}
		}
		catch ( Exception e )
		{
			remoteFilename = "";
		}

		boolean running = true;
		// The running status per sender, receiver, msgtype is kept in table delivery_running_status.
		// If no entry exists, add one and continue running.
		if ( !isSchedulerStatusExists( sender, receiver, msgtype ) )
		{
			// add running status
			addSchedulerStatus( sender, receiver, msgtype );
			running = true; // so continue this run.
		}
		else
		{
			// If the entry is marked running, exit since a run is already in progress.
			running = isSchedulerRunning( sender, receiver, msgtype );
			if ( running )
			{
				// Returning here, before the try block, keeps the finally clause from clearing a
				// flag that belongs to the run already in progress.
				return;
			}
			else
			{
				// mark the entry as running and continue processing, unless another run marked it
				// first
				if ( !updateSchedulerStatus( true, sender, receiver, msgtype ) )
					return;
				running = true;
			}
		}
		try
		{
			// The session is opened before the messages are read, so a run that finds no due
			// messages still leaves a session row.
			sessionStartSQL( sessionId, "Started", "delivery", user, bpname, instance );
			List<Map<String, Object>> list = getMessagesSQL( sender, receiver, msgtype );
			ArrayList<UUID> msgIdList = new ArrayList<UUID>();
			int count = 0;
			boolean locked = false;
			// Message ids are locked in batches of ten; for 25 messages the loop locks at the 10th
			// and 20th and the remaining 5 are locked after the loop, while for exactly 20 the
			// flag stays true and nothing is left over.
			for ( Map<String, Object> msg : list )
			{
				locked = false;
				msgIdList.add( ( UUID ) msg.get( "message_id" ) );
				count++;
				if ( count == 10 )
				{
					lockDeliveryListSQL( msgIdList );
					count = 0;
					msgIdList.clear();
					locked = true;
				}
			}
			if ( !locked )
			{
				// Locks the remainder. An empty list (no messages) returns early in
				// lockDeliveryListSQL.
				lockDeliveryListSQL( msgIdList );
			}
			// A failure while building the list is not rethrown here; storeList records its own
			// errors in the context.
			try
			{
				storeList( wfc, list, remoteFilename );
			}
			catch ( Exception e )
			{
			}
		}
		catch ( Exception e )
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			wfc.setWFContent( "AMF/Error/Message", e.getMessage() );
			wfc.setWFContent( "AMF/Error/Stacktrace", sw.toString() );
			throw e;
		}
		finally
		{
			// reset the running status so that successive runs can proceed,
			// also when no message is ready for delivery or fetching the messages failed.
			updateSchedulerStatus( false, sender, receiver, msgtype );
		}

	}

	/**
	 * Reads the flag row for this key; with no row the result is false.
	 */
	private static boolean isSchedulerRunning( String sender, String receiver, String msgtype )
	{
		boolean status = false;
		List<Map<String, Object>> rows = CrdbQueryUtil.run(
			"SELECT running FROM delivery_running_status where sender=? and receiver=? and msgtype=?", sender, receiver,
			msgtype );
		if ( rows.size() > 0 )
			status = ( Boolean ) rows.get( 0 ).get( "running" );
		return status;
	}

	/**
	 * Runs the same select as isSchedulerRunning but only checks whether a row exists, which
	 * separates "never run" from "not running".
	 */
	private static boolean isSchedulerStatusExists( String sender, String receiver, String msgtype )
	{
		boolean status = false;
		List<Map<String, Object>> rows = CrdbQueryUtil.run(
			"SELECT running FROM delivery_running_status where sender=? and receiver=? and msgtype=?", sender, receiver,
			msgtype );
		if ( rows.size() > 0 )
			return true;
		return false;
	}

	/**
	 * The new row is inserted with running=true, so creating it also claims the run for the
	 * caller.
	 */
	private static void addSchedulerStatus( String sender, String receiver, String msgtype )
	{
		Timestamp ts = new Timestamp( System.currentTimeMillis() );
		UUID schedulerId = UUID.randomUUID();
		CrdbQueryUtil.run(
			"insert into delivery_running_status (scheduler_id, sender,receiver,msgtype,running, create_time, update_time) values (?,?,?,?, ?, ?, ?)",
			schedulerId, sender, receiver, msgtype, true, ts, ts );
	}

	/**
	 * Returns true only when the database reports at least one row changed, which is how doStart
	 * learns whether it won the claim.
	 */
	private static boolean updateSchedulerStatus( boolean status, String sender, String receiver, String msgtype )
	{
		Timestamp ts = new Timestamp( System.currentTimeMillis() );
		// running=!status makes this a conditional flip: true is only written over false, and
		// false only over true. The result tells whether a row was flipped.
		return ( Integer ) CrdbQueryUtil.run(
			"update delivery_running_status set running=?, update_time=? where sender=? and receiver=? and msgtype=? and running=?",
			status, ts, sender, receiver, msgtype, !status ).get( 0 ).get( "count" ) > 0;
	}

	/**
	 * Writes one MSG element per selected message into a new document and stores it as
	 * AMFOUT/RESULT; messages already present in amf_message_delivery are skipped so that
	 * overlapping runs do not deliver them twice.
	 */
	private static void storeList( final WorkFlowContext wfc, final List<Map<String, Object>> list,
		String remoteFilename )
		throws Exception
	{

		final Document doc = new Document();
		Writer writer = null;
		String sysopts = null;
		String rsysopts = null;
		try
		{
			// Both option templates are optional; a missing value leaves them null and their
			// elements are left out of every MSG.
			sysopts = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/ACTION_PARMS/RUNTASKSYSOPTS" );
		}
		catch ( Exception e )
		{
		}
		try
		{
			rsysopts = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/ACTION_PARMS/RUNJOBSYSOPTS" );
		}
		catch ( Exception e )
		{
		}
		String actionType = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/ACTION_TYPE" );
		try
		{
			writer = new OutputStreamWriter( doc.getOutputStream() );
			writer.write( "<MSG_LIST>\n" );
			ArrayList<UUID> msgIdList = new ArrayList<UUID>();
			int count = 0;
			boolean locked = false;
			for ( Map<String, Object> msg : list )
			{

				String execCopyStep = "True";
				String execRunTask = "True";
				String execRunJob = "True";
				// A row in amf_message_delivery means another run has this message in flight; the
				// row is removed again by deleteForFileTransferFailed when delivery ends.
				if ( isUnderProcess( ( UUID ) msg.get( "message_id" ) ) )
				{

					AmfLogger.getLogger().info(
						"Skipping message which is already in delivery process:" + msg.get( "message_id" ) );
					continue;
				}

				// For CD the latest cd_process_status row decides which steps run again: a step
				// recorded as Success is written as False so the workflow skips it, and any other
				// value, or no row, leaves it True.
				if ( actionType != null && actionType.equalsIgnoreCase( "CD" ) )
				{
					List<Map<String, Object>> result = checkCDStatus( ( UUID ) msg.get( "message_id" ) );
					if ( result.size() > 0 )
					{
						Map<String, Object> details = result.get( 0 );
						String copyStepStatus =
							details.get( "copystep_status" ) != null ?
								( String ) details.get( "copystep_status" ) : "";
						if ( copyStepStatus.equalsIgnoreCase( "Success" ) )
							execCopyStep = "False";

						String runTaskStatus =
							details.get( "runtask_status" ) != null ?
								( String ) details.get( "runtask_status" ) : "";
						if ( runTaskStatus.equalsIgnoreCase( "Success" ) )
							execRunTask = "False";

						String runJobStatus =
							details.get( "runjob_status" ) != null ?
								( String ) details.get( "runjob_status" ) : "";
						if ( runJobStatus.equalsIgnoreCase( "Success" ) )
							execRunJob = "False";
					}
				}

				AmfLogger.getLogger().info(
					"Blocking message from being in delivery in next time:" + msg.get( "message_id" ) );
				// The in-flight mark is added before the MSG element is written, so a message that
				// makes it into the list is always marked.
				addFileBeingProcessed( ( UUID ) msg.get( "message_id" ), ( String ) msg.get( "sender" ),
					( String ) msg.get( "receiver" ), ( String ) msg.get( "message_type" ),
					( String ) msg.get( "file_name" ), ( String ) msg.get( "file_path" ) );
				locked = false;
				writer.write( "  <MSG>\n" );
				writer.write( "    <SENDER>" + StringUtil.escapeXml( msg.get( "sender" ) ) + "</SENDER>\n" );
				writer.write( "    <RECEIVER>" + StringUtil.escapeXml( msg.get( "receiver" ) ) + "</RECEIVER>\n" );
				writer.write( "    <MSGTYPE>" + StringUtil.escapeXml( msg.get( "message_type" ) ) + "</MSGTYPE>\n" );
				if ( remoteFilename == null || remoteFilename.length() == 0 )
				{
					writer.write( "    <FILE_NAME>" + StringUtil.escapeXml( msg.get( "file_name" ) ) + "</FILE_NAME>\n" );
				}
				else
				{
					writer.write( "    <FILE_NAME>" + StringUtil.escapeXml( remoteFilename ) + "</FILE_NAME>\n" );
				}
				writer.write( "    <FILE_PATH>" + StringUtil.escapeXml( msg.get( "file_path" ) ) + "</FILE_PATH>\n" );
				writer.write( "    <ORIG_FILENAME>" + StringUtil.escapeXml( msg.get( "orig_file" ) ) + "</ORIG_FILENAME>\n" );
				writer.write( "    <MESSAGE_ID>" + msg.get( "message_id" ) + "</MESSAGE_ID>\n" );
				writer.write( "    <MESSAGE_TIME>" + msg.get( "message_time" ) + "</MESSAGE_TIME>\n" );
				// Queue time is written as epoch milliseconds rather than as a formatted
				// timestamp.
				Timestamp ts = ( Timestamp ) msg.get( "time_queued" );
				writer.write( "    <TIME_QUEUED>" +
					ts.getTime() + "</TIME_QUEUED>\n" );
				if ( sysopts != null )
				{
					// The template is filled with the fields of this message's row before
					// escaping, so each message gets its own options.
					writer.write( "    <MSG_RUNTASKSYSOPTS>" +
						StringUtil.escapeXml( StringUtil.formatString( sysopts, msg ) ) + "</MSG_RUNTASKSYSOPTS>\n" );
				}
				if ( rsysopts != null )
				{
					writer.write( "    <MSG_RUNJOBSYSOPTS>" +
						StringUtil.escapeXml( StringUtil.formatString( rsysopts, msg ) ) + "</MSG_RUNJOBSYSOPTS>\n" );
				}

				if ( actionType != null && actionType.equalsIgnoreCase( "CD" ) )
				{
					writer.write( "<MSG_EXEC_COPYSTEP>" + execCopyStep + "</MSG_EXEC_COPYSTEP>" );
					writer.write( "<MSG_EXEC_RUNTASK>" + execRunTask + "</MSG_EXEC_RUNTASK>" );
					writer.write( "<MSG_EXEC_RUNJOB>" + execRunJob + "</MSG_EXEC_RUNJOB>" );
				}
				writer.write( "  </MSG>\n" );
				UUID msgid = ( UUID ) msg.get( "message_id" );
				AmfLogger.getLogger().info( "MESSAGE ID is :" + msgid.toString() );
				count++;
				if ( count > 10 )
				{
					lockDeliveryListSQL( msgIdList );
					count = 0;
					msgIdList.clear();
					locked = true;
				}
				msgIdList.add( msgid );
			}
			if ( !locked )
			{
				lockDeliveryListSQL( msgIdList );
			}
			writer.write( "</MSG_LIST>\n" );
		}
		catch ( Exception e )
		{

			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			wfc.setWFContent( "AMF/Error/Message", e.getMessage() );
			wfc.setWFContent( "AMF/Error/Stacktrace", sw.toString() );
		}
		finally
		{
			IoUtil.close( writer );
		}
		wfc.putDocument( "AMFOUT/RESULT", doc );
	}

	/**
	 * Builds an IN list of quoted ids, for example two ids a and b give 'a','b' after the trailing
	 * comma is cut, and runs the update on a new thread, so the lock may land after this method
	 * returns.
	 */
	private static void lockDeliveryListSQL( ArrayList<UUID> msgIdList )
	{
		if ( msgIdList.size() == 0 )
			return;
		StringBuilder sb = new StringBuilder();
		for ( UUID msgId : msgIdList )
		{
			sb.append( "'" + msgId.toString() + "'" );
			sb.append( "," );
		}
		String list = sb.toString();
		list = list.substring( 0, list.length() - 1 );
		AmfLogger.getLogger().info( "LOCK Delivery --> Message IDs:" + list );
		RunAsyncQuery runner = new RunAsyncQuery();
		runner.setQuery( "update amf_delivery set locked=true where message_id in (" + list + ")" );
		Thread t = new Thread( runner );
		t.start();
	}

	/**
	 * Records the outcome of one message: it relates the message to the session, logs the CD
	 * session record as an event, then either finalises the delivery or schedules a retry,
	 * depending on AMF/Status.
	 */
	private static void doUpdate( WorkFlowContext wfc )
		throws Exception
	{
		UUID sessionId = StringUtil.getUUID( wfc, "AMF/SessionId" );
		UUID messageId = StringUtil.getUUID( wfc, "CURRENT_MSG/MSG/MESSAGE_ID" );
		sessionRelateSQL( sessionId, messageId, SERVICE_USER );
		String filename = ( String ) wfc.getWFContent( "CURRENT_MSG/MSG/FILE_NAME" );
		String status = ( String ) wfc.getWFContent( "AMF/Status" );
		UUID actionId = StringUtil.getUUID( wfc, "CURRENT_JOB/JOB/ACTION_ID" );
		try
		{
			// When the CD record is absent, calling contains on null throws and the outer catch
			// skips the event; a record with ERROR is logged as a Failed event.
			String cdProcessStatus = ( String ) wfc.getWFContent( "ConnectDirectCopySessionRecord" );
			AmfLogger.getLogger().info( "CD PROCESS STATUS :\n" + cdProcessStatus );
			if ( cdProcessStatus.contains( "ERROR" ) )
			{
				eventSQL( sessionId, messageId, "Failed",
					"<span style=\"color:red;\">" +
						StringUtil.formatErrorCodeForGoogleSearch( cdProcessStatus ) + "</span>", SERVICE_USER,
					actionId );
			}
			else
			{
				// parse the message and display only relevant info.
				try
				{
					// A record that cannot be parsed is stored unchanged as the event text
					// instead.
					HashMap<String, String> statusInfo = CDUtil.extractInfo( cdProcessStatus );
					AmfLogger.getLogger().info( "MESSAGE ID:" + messageId );
					AmfLogger.getLogger().info( "SESSION ID:" + sessionId );
					AmfLogger.getLogger().info( "ACTION ID:" + actionId );
					String statusText = "";
					statusText += "Process Name   : " + statusInfo.get( "Process Name" ) + "<br/>";
					statusText += "Process Number : " + statusInfo.get( "Process Number" ) + "<br/>";
					statusText += "SDSN           : " + statusInfo.get( "SDSN" ) + "<br/>";
					statusText +=
						"Message ID     : <a href=\"https://www.google.com/search?q=Connect Direct Message ID " +
							statusInfo.get( "Message ID" ) + "\" target=\"blank\" " +
							"style=\"cursor:pointer;\" >" + statusInfo.get( "Message ID" ) + "</a>" + "<br/>";
					statusText += "Bytes Written  : " + statusInfo.get( "Bytes Written" ) + "<br/>";
					statusText += "DDSN           : " + statusInfo.get( "DDSN" ) + "<br/>";
					statusText += "DSYO           : " + statusInfo.get( "DSYO" ) + "<br/>";
					eventSQL( sessionId, messageId, "Info", statusText, SERVICE_USER, actionId );
				}
				catch ( Exception parseEx )
				{
					eventSQL( sessionId, messageId, "Info", cdProcessStatus, SERVICE_USER, actionId );
				}
			}

		}
		catch ( Exception e )
		{

		}

		// Only the exact value Delivered counts as success; any other status, including null,
		// takes the retry path.
		if ( "Delivered".equals( status ) )
		{
			String text = String.format( "Sent message, fileName [%s], messageId [%s]", filename, messageId.toString() );
			eventSQL( sessionId, messageId, "Info", text, SERVICE_USER, actionId );
			// The delivery row is marked locked and deleted so getMessagesSQL never picks it
			// again.
			messageDeleteSQL( messageId );
			messageUpdateSQL( messageId, status, true );
			deleteForFileTransferFailed( messageId );
			// The stored file is removed only when the matching comm profile has CleanuponDelivery
			// set; requeue is turned off only if the delete succeeds, and this runs after
			// messageUpdateSQL so it overrides the can_requeue=true written there.
			if ( cleanAfterDelivery( messageId ) )
			{
				String root = ( String ) wfc.getWFContent( "AMF/StorageRoot" );
				String filepath = getFilePath( messageId );
				File file = new File( root + "/" + filepath );
				if ( file.delete() )
				{
					// mark the message in amf_message to not be requeued.
					disableRequeueAndReprocess( messageId );
					text = "Archive file deleted from AMF STORE";
					eventSQL( sessionId, messageId, "Info", text, SERVICE_USER, actionId );
				}
			}
		}
		else
		{
			// The base interval in minutes comes from COMM_RETRY, with 30 passed as the fallback
			// to safeInt, and an action-level RETRY_INTERVAL replaces it when present.
			int commRetry = StringUtil.safeInt( ( String ) wfc.getWFContent( "COMM_RETRY" ), 30 );
			String val = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/ACTION_PARMS/RETRY_INTERVAL" );
			if ( val != null )
				commRetry = StringUtil.safeInt( val, commRetry );
			// before we proceed for retry, we have to unlock locked delivered messages in the job.
			try
			{
				ArrayList<Object> messagesList = new ArrayList<Object>();
				messagesList =
					( ArrayList<Object> ) wfc.getWFContent( "MSG_LIST/MSG/MESSAGE_ID", messagesList );
				AmfLogger.getLogger().info( "Reading message list from workflow context" );
				int msgcount = 0;
				// Every message in this job's list goes back to Queued and unlocked with next_time
				// 15 seconds ahead, and its in-flight mark is removed so the next start run can
				// pick it up.
				for ( Object obj : messagesList )
				{
					String msgid = ( String ) obj;
					msgcount++;
					long currentTime = System.currentTimeMillis();
					long nextTime = currentTime + ( 15 * 1000L ); // wait for 15 secs
					queuedForDeliverySQL( msgid, nextTime );
					AmfLogger.getLogger().info( "Cleared blocked message due to failure:" + msgid );
					deleteForFileTransferFailed( UUID.fromString( msgid ) );
					AmfLogger.getLogger().info( "Message placed in Queued state :" + msgid );
				}
				AmfLogger.getLogger().info( "No.of messages read from workflow context :" + msgcount );
			}
			catch ( Exception e )
			{
				AmfLogger.getLogger().warning( "Failed to retrieve messages list:" + e.getMessage() );
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				AmfLogger.getLogger().severe( sw.toString() );
			}

			// Attempts are counted before this failure's retry event is written, so the first
			// failure counts 0.
			List<Map<String, Object>> list = getRetryAttemptsSQL( messageId );
			int attempts = ( ( Long ) list.get( 0 ).get( "attempts" ) ).intValue();
			commRetry = getNextInterval( attempts, commRetry );
			AmfLogger.getLogger().info( "Retrying with interval :" + commRetry + " for " + messageId );
			String reason = StringUtil.getString( wfc, "AMF/StatusText", "unknown error" );
			String text = String.format( "Delivery failed, fileName [%s], messageId [%s], reason [%s]", filename,
				messageId.toString(), reason );
			// Only the shorter "delivery failed" text is stored; the warning event carries the
			// reason from AMF/StatusText.
			eventSQL( sessionId, messageId, "Warning", "delivery failed " + reason, SERVICE_USER, actionId );
			text = String.format( "Message will retry in %s minutes", commRetry );
			eventSQL( sessionId, messageId, "Info", text, SERVICE_USER, actionId );

			messageUpdateSQL( messageId, "Retrying", false );

			long currentTime = System.currentTimeMillis();
			// With an interval of 61 minutes the next try is 61 * 60 * 1000 = 3,660,000 ms from
			// now.
			long nextTime = currentTime + commRetry * 60 * 1000;
			AmfLogger.getLogger().info( "Message placed in Retrying state :" + messageId );
			deleteForFileTransferFailed( messageId );

			// This runs last, so if the current message was also in the job list, its Retrying
			// state and longer next_time replace the 15-second Queued state set above; it also
			// unlocks the row so it becomes due again once next_time passes.
			deliveryUpdateSQL( messageId, nextTime );
		}
	}

	/**
	 * Grows the interval like a Fibonacci sequence seeded with retryInterval and retryInterval+1,
	 * running attempts+1 steps and wrapping to 1 once it exceeds 100. With 30: 0 attempts give 61,
	 * 1 gives 92, 2 gives 1 (153 > 100), 3 gives 93, 4 gives 94, 5 gives 1 again.
	 */
	private static int getNextInterval( int attempts, int retryInterval )
	{
		int f1 = retryInterval;
		int f2 = retryInterval + 1;
		int f = retryInterval;
		for ( int count = 0; count <= attempts; count++ )
		{
			f = f1 + f2;
			// if the total is -ve fall back to the original retry interval
			if ( f < 0 )
				f = retryInterval;
			// reset it to one
			if ( f > 100 )
				f = 1;

			f1 = f2;
			f2 = f;
		}
		return f;
	}

	/**
	 * Records the message as in flight; isUnderProcess checks for this row and
	 * deleteForFileTransferFailed removes it.
	 */
	private static void addFileBeingProcessed( UUID messageId, String sender, String receiver, String msgtype,
		String filename, String filepath )
	{

		Timestamp ts = new Timestamp( System.currentTimeMillis() );
		UUID transactionId = UUID.randomUUID();
		CrdbQueryUtil.run(
			"insert into amf_message_delivery (transaction_id,message_id,sender,receiver,msgtype,filename, filepath, updated_at) values (?, ?, ?, ?, ?, ?, ?, ?)",
			transactionId, messageId, sender, receiver, msgtype, filename, filepath, ts );
	}

	private static boolean isUnderProcess( UUID messageId )
	{
		List<Map<String, Object>> rows = CrdbQueryUtil.run(
			"select transaction_id from amf_message_delivery where message_id=?", messageId );
		if ( rows.size() > 0 )
			return true;
		return false;
	}

	/**
	 * Clears the in-flight mark both after a success and before a retry, so the message can be
	 * listed again.
	 */
	private static void deleteForFileTransferFailed( UUID messageId )
	{
		CrdbQueryUtil.run( "delete from amf_message_delivery where message_id=?", messageId );
	}

	/**
	 * Tracks a sender, receiver and type job in amf_running_jobs; isJobUnderProcess and
	 * deleteCompletedJob read and remove the same rows.
	 */
	private static void addJobBeingProcessed( String sender, String receiver, String msgtype )
	{
		Timestamp ts = new Timestamp( System.currentTimeMillis() );
		UUID transactionId = UUID.randomUUID();
		CrdbQueryUtil.run(
			"insert into amf_running_jobs (transaction_id,sender,receiver,msgtype, updated_at) values (?, ?, ?, ?, ?)",
			transactionId, sender, receiver, msgtype, ts );
	}

	private static boolean isJobUnderProcess( String sender, String receiver, String msgtype )
	{
		List<Map<String, Object>> rows =
			CrdbQueryUtil.run(
				"select transaction_id from amf_running_jobs where sender=? and receiver=? and msgtype=?", sender,
				receiver, msgtype );
		if ( rows.size() > 0 )
			return true;
		return false;
	}

	private static void deleteCompletedJob( String sender, String receiver, String msgType )
	{
		CrdbQueryUtil.run( "delete from amf_running_jobs where sender=? and receiver=? and msgtype=?", sender,
			receiver, msgType );
	}

	private static List<Map<String, Object>> getRetryAttemptsSQL( UUID messageId )
	{
		return CrdbQueryUtil.run( SELECT_RETRY_ATTEMPTS, messageId );
	}

	/**
	 * Closes the session; Delivered or a missing status is stored as Completed, and any other
	 * status is stored unchanged.
	 */
	private static void doEnd( WorkFlowContext wfc )
		throws Exception
	{
		UUID sessionId = StringUtil.getUUID( wfc, "AMF/SessionId" );
		UUID messageId = StringUtil.getUUID( wfc, "CURRENT_MSG/MSG/MESSAGE_ID" );
		UUID actionId = StringUtil.getUUID( wfc, "CURRENT_JOB/JOB/ACTION_ID" );
		String status = ( String ) wfc.getWFContent( "AMF/Status" );
		String copyStepStatus = ( String ) wfc.getWFContent( "AMF/CopyStep" );
		String runTaskStatus = ( String ) wfc.getWFContent( "AMF/RunTask" );
		String runJobStatus = ( String ) wfc.getWFContent( "AMF/RunJob" );
		String actionType = ( String ) wfc.getWFContent( "CURRENT_JOB/JOB/ACTION_TYPE" );

		if ( "Delivered".equals( status ) || status == null )
			status = "Completed";
		// CD step results are saved only for CD actions with a copy step status and a message id;
		// storeList reads the newest such row in later runs to skip steps that already succeeded.
		if ( copyStepStatus != null && messageId != null && actionType != null && actionType.equalsIgnoreCase( "CD" ) )
			insertCDStatus( messageId, sessionId, copyStepStatus, runTaskStatus, runJobStatus );
		sessionEndSQL( sessionId, status );
	}

	private static void sessionStartSQL( UUID sessionId, String status, String createdBy, String user, String wfname,
		String instance )
	{
		Timestamp ts = new Timestamp( System.currentTimeMillis() );
		CrdbQueryUtil.run( INSERT_SESSION_START, sessionId, ts, status, ts, createdBy, user, wfname, instance );
	}

	private static void sessionEndSQL( UUID sessionId, String status )
	{
		Timestamp ts = new Timestamp( System.currentTimeMillis() );
		CrdbQueryUtil.run( UPDATE_SESSION_END, ts, status, sessionId );
	}

	private static void insertCDStatus( UUID messageId, UUID sessionId, String copyStepStatus, String runTaskStatus,
		String runJobStatus )
	{
		Timestamp ts = new Timestamp( System.currentTimeMillis() );
		CrdbQueryUtil
			.run(
				"Insert into cd_process_status(message_id, session_id,copystep_status, runtask_status, runjob_status,create_time) values(?,?,?,?,?,?)",
				messageId, sessionId, copyStepStatus, runTaskStatus, runJobStatus, ts );
	}

	/**
	 * Only the newest row by create_time is returned, so a later failure replaces an earlier
	 * success.
	 */
	private static List<Map<String, Object>> checkCDStatus( UUID messageId )
	{
		AmfLogger.getLogger().info( "Checking CD Status for message:" + messageId );
		return CrdbQueryUtil
			.run(
				"select message_id, session_id, copystep_status, runtask_status, runjob_status, create_time from cd_process_status where message_id=? order by create_time desc limit 1",
				messageId );
	}

	private static void eventSQL( UUID sessionId, UUID messageId, String status, String text, String createdBy,
		UUID actionId )
	{
		Timestamp ts = new Timestamp( System.currentTimeMillis() );
		UUID eventId = UUID.randomUUID();
		CrdbQueryUtil
			.run( INSERT_EVENT, eventId, sessionId, messageId, status, text, ts, createdBy, actionId );
	}

	/**
	 * Only unlocked, undeleted rows whose next_time has passed are returned, oldest first and at
	 * most 100, so a message set to Retrying stays hidden until its interval ends.
	 */
	private static List<Map<String, Object>> getMessagesSQL( String sender, String receiver, String messageType )
	{
		AmfLogger.getLogger().info(
			"Sender:" + sender + ", Receiver:" + receiver + ",MessageType:" + messageType );
		return CrdbQueryUtil.run(
			"select sender, receiver, message_type, message_id, time_queued, file_name, file_path, orig_file from amf_delivery where sender=? and receiver=? and message_type=? and locked=false and deleted=false and next_time <= now() order by time_queued asc limit 100",
			sender, receiver, messageType );
	}

	private static void sessionRelateSQL( UUID sessionId, UUID messageId, String createdBy )
	{
		Timestamp ts = new Timestamp( System.currentTimeMillis() );
		UUID relationId = UUID.randomUUID();
		CrdbQueryUtil.run( INSERT_SESSION_REL, relationId, sessionId, messageId, ts, createdBy );
	}

	/**
	 * Sets the same status on both the message row and its delivery row.
	 */
	private static void initiateDelivery( UUID messageId, String status )
	{
		CrdbQueryUtil.run( "update amf_message set status=? where message_id=?", status, messageId );
		CrdbQueryUtil.run( "update amf_delivery set status=? where message_id=?", status, messageId );
	}

	/**
	 * Every status change here also sets can_reprocess to true.
	 */
	private static void messageUpdateSQL( UUID messageId, String status, boolean canRequeue )
	{
		Timestamp ts = new Timestamp( System.currentTimeMillis() );
		CrdbQueryUtil.run(
			"update amf_message set status=?, status_time=?, can_requeue=?, can_reprocess=true where message_id=?",
			status, ts, canRequeue, messageId );
	}

	private static void deliveryUpdateSQL( UUID messageId, long nextTime )
	{
		Timestamp ts = new Timestamp( nextTime );
		CrdbQueryUtil.run(
			"update amf_delivery set next_time=?, status='Retrying', locked=false where message_id=?",
			ts, messageId );
	}

	/**
	 * Takes the id as a string because the job list in the context holds strings; a malformed id
	 * makes UUID.fromString throw.
	 */
	private static void queuedForDeliverySQL( String messageId, long nextTime )
	{
		Timestamp ts = new Timestamp( nextTime );
		CrdbQueryUtil.run(
			"update amf_delivery set next_time=?, status='Queued',locked=false where message_id=?",
			ts, UUID.fromString( messageId ) );
	}

	private static void lockDeliverySQL( UUID messageId )
	{
		AmfLogger.getLogger().info( "LOCK Delivery --> Message ID:" + messageId.toString() );
		CrdbQueryUtil.run( LOCK_DELIVERY, messageId );
	}

	private static void messageDeleteSQL( UUID messageId )
	{
		CrdbQueryUtil.run( "update amf_delivery set locked=true, deleted=true where message_id=?", messageId );
	}

	/**
	 * The query already filters on the exact value 'true', so any returned row means cleanup is
	 * on; with no row the empty default makes the result false.
	 */
	private static boolean cleanAfterDelivery( UUID messageId )
	{

		String success = "";
		List<Map<String, Object>> rows = CrdbQueryUtil
			.run(
				"select parameter->>'CleanuponDelivery' cleanupondelivery from amf_comm_profile c, amf_comm_rule r, amf_message m where m.message_id=? "
					+
					" and m.sender=r.sender and m.receiver=r.receiver and m.msg_type = r.msg_type and r.action_id = c.protocol_id and c.parameter->>'CleanuponDelivery'='true'",
				messageId );

		if ( rows.size() > 0 )
			success = ( String ) rows.get( 0 ).get( "cleanupondelivery" );

		return success.equalsIgnoreCase( "true" );
	}

	/**
	 * Returns an empty string when the message row is missing.
	 */
	private static String getFilePath( UUID messageId )
	{
		String filePath = "";
		List<Map<String, Object>> rows = CrdbQueryUtil.run(
			"select file_path from amf_message m where m.message_id=?", messageId );
		if ( rows.size() > 0 )
		{
			filePath = ( String ) rows.get( 0 ).get( "file_path" );
		}
		return filePath;
	}

	/**
	 * Turns off every requeue and reprocess option for the message, whose stored file no longer
	 * exists.
	 */
	private static void disableRequeueAndReprocess( UUID messageId )
	{
		CrdbQueryUtil
			.run(
				"update amf_message set can_requeue=false, can_reprocess=false,can_req_and_rep=false where message_id=?",
				messageId );
	}
}
