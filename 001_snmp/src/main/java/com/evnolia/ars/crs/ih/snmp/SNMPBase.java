package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.TextFile;
import com.evnolia.ars.Util;
import com.evnolia.ars.crs.ArsURL;
import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.Inbound;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.Outbound;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.DWORDSetting;
import com.evnolia.ars.settings.Settings;
import com.outbackinc.services.protocol.snmp.SnmpConstants;
import com.outbackinc.services.protocol.snmp.SnmpCustomer;
import com.outbackinc.services.protocol.snmp.SnmpLocalInterfaces;
import com.outbackinc.services.protocol.snmp.SnmpService;
import com.outbackinc.services.protocol.snmp.SnmpVarBind;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Nearly all state is static and shared by every instance. getInstance returns the most recently
 * constructed one. The service calls deliverSuccessfulOrder and deliverFailedOrder back through
 * the SnmpCustomer interface.
 */
public class SNMPBase implements SnmpCustomer{
	/**
	 * Constructor - get a reference to the SnmpService object and initialize tables.
	 */
	protected SNMPBase() throws SNMPProblemException
	{
		traceLog("SNMPBase Init");

		try{
			m_service = SnmpLocalInterfaces.getService();
		}catch(Exception e){
			SystemLog.error(e);
			throw new SNMPProblemException("Snmp get service failure");
		}

		try{
			// A missing file just means no filters are disabled. Any other read error is logged
			// and aborts construction.
			m_disabledFilters = (new TextFile(m_disabledFilterFileName)).getLines();
		}
		catch(FileNotFoundException e) {
			m_disabledFilters = new Vector();	// no file found, use empty list
		}
		catch(Exception e){
			m_disabledFilters = new Vector();	// error reading, use empty list
			errorLog(e);
			throw new SNMPProblemException("Snmp failed to read disabled filters file");
		}

		try{
			// If either setting is missing or unparsable, the error is logged and the values not
			// yet read keep their defaults.
			String sTime = Settings.get("BURST_SUPPRESSION_MINUTES").getStringValue();
			m_duplicateMS = Long.parseLong(sTime);
			m_deferred = Settings.get("SNMPWIRE_DELAY_SECONDS").getIntValue();
			// Adds half again with integer division: 40 becomes 60, and 5 becomes 7.
			m_deferred += m_deferred>>1; // add half again
		}
		catch(Exception e){
			SystemLog.error(e);
		}

		// Set last, so getInstance returns null until a constructor has finished without throwing.
		m_me = this;
	} // SNMPBase::Init


	/**
	 * Entry point for inbound SNMP messages
	 *
	 * @param	m Message to process
	 * @return  true on shutdown, timeout or get failure, or when the IP's first failure is recorded
	 */
	protected static synchronized boolean sendMessage(Message m) throws Exception
	{
		boolean status = false;
		// Read by getMessageData, reportError and logNotificationFailure. The class lock keeps it
		// fixed while this message is processed.
		m_message = m;

		SnmpProblemTable t = (SnmpProblemTable) m.getPayload();
		String failTime = m.getValue("SNMP_RETRY");
		String ip = m.getValue("SYSTEM_IP");
		Long lastFailure = SNMPfail.get(ip);
		// A SORT_NAME entry marks a user retry, which skips the per-IP failure shortcut below.
		boolean userRetry = t.get("SORT_NAME") != null;

		if (!(failTime.equals(""))) {	// has this trap been failed recently?
			// A retry waits until 20 s have passed since its failure. For example, a failure 5000
			// ms ago means a 15000 ms sleep.
			long sleepTime = 20000-(System.currentTimeMillis()-Long.parseLong(failTime));
			if (sleepTime > 0) {
				Thread.sleep(sleepTime);	// wait a bit before retry
			}
		} else {
			if ((!userRetry) && (lastFailure != null)) { // IP has been seen to be bad lately
				Date date = new Date();
				long lfailTime = lastFailure.longValue();
				// Zero marks an IP's first get failure. Its messages return true unprocessed until
				// a retry attempt fails again or succeeds.
				if (lfailTime == 0) {	// first failure recorded without a time
					return true;
				}
				// A later failure within the last 5 minutes (300000 ms) skips the get. The message
				// is processed with true and forwarded with SNMP_RETRY "0", then false is
				// returned. After 5 minutes a normal attempt is made.
				if (lastFailure > date.getTime()-300000) {
					if (SnmpProblem.processSnmpMessage(m, true)) {
						t.put("SNMP_RETRY", "0");
						m_tracer.fine("Trap forwarded with CONFIGURATION status: " + t.gets("SNMP_EVENT_ID"));
						Outbound.forward(m); // send processed message forward
					}
					return false;
				}
			}
		}
		try {
			// Reset so a value from the previous message is not carried onto this one.
			m_localOnly = false;
			if (SnmpProblem.processSnmpMessage(m, false)) {
				if (t.gets("SNMP_RETRY").equals("0")) {
					SnmpProblem.processSnmpMessage(m, true);
				}
				m_tracer.fine("Trap forwarded: " + t.gets("SNMP_EVENT_ID"));
				m.setLocalOnly(m_localOnly);
				Outbound.forward(m); // send processed message forward
			}
			// An attempt that ends without SNMPProblemException clears the IP's failure record,
			// unless it was a retry whose gets failed again: that records the time. Other
			// exceptions propagate and leave the record in place.
			if (t.gets("SNMP_RETRY").equals("0"))
				SNMPfail.put(ip, System.currentTimeMillis());
			else
				SNMPfail.remove(ip);
		}
		catch (SNMPProblemException e) {
			// Causes are told apart by message text, so these substrings must stay in step with
			// the messages thrown in placeSnmpOrder.
			if (-1 != e.toString().indexOf("Shutdown SNMP")) {
				SystemLog.info("Shutdown during SNMP wait detected");
				status = true;
			}
			if (-1 != e.toString().indexOf("Timeout SNMP")) {
				SystemLog.info("Timeout during SNMP wait detected");
				status = true;
			}
			if (-1 != e.toString().indexOf("getFailure SNMP")) {
				SystemLog.error("Catastrophic get failure");
				SnmpProblem.processSnmpMessage(m, true);
				// The time stamp lets the retry path wait out the 20 s gap.
				t.put("SNMP_RETRY", String.valueOf(System.currentTimeMillis()));
				status = true;
				lastFailure = SNMPfail.get(ip);
				// The first failure stores 0 and any later one stores the current time. The checks
				// near the top of this method read these values.
				if (lastFailure == null)
					SNMPfail.put(ip, 0L);
				else {
					Date date = new Date();
					SNMPfail.put(ip, date.getTime());
				}
			}
		}
		return status;
	} // SNMPBase::sendMessage


	/**
	 * Write detailed trace message to log file.
	 *
	 * @param	 message Message to write.
	 */
	protected static void traceLog(String message)
	{
		m_tracer.finest(message);
	}


	/**
	 * Write error to the system log file.
	 *
	 * @param	message Message to write.
	 */
	protected static void errorLog(String message)
	{
		SystemLog.error(message);
	}


	/**
	 * Write error to the system log file.
	 *
	 * @param	messageId Message ID
	 * @param	message Message to write
	 */
	protected static void errorLog(String messageId, String message)
	{
		SystemLog.error(messageId, message);
	}


	/**
	 * Write error to the system log file.
	 *
	 * @param	messageId Message ID
	 * @param	s Message to write
	 * @param	e Exception to write
	 */
	protected static void errorLog(String messageId, String s, Exception e)
	{
		SystemLog.error(messageId, s, e);
	}


	/**
	 * Write exception to the system log file.
	 *
	 * @param	 e Exception to write
	 */
	protected static void errorLog(Exception e)
	{
		SystemLog.error(e);
	}


	/**
	 * Write exception error to the system log file.
	 *
	 * @param	 message Exception to write
	 */
	protected static void exceptionLog(Exception message)
	{
		SystemLog.error(message);
	}


	/**
	 * Write warning message to the system log file.
	 *
	 * @param	 message Message to write
	 */
	protected static void warnLog(String message)
	{
		SystemLog.warn(message);
	}


	/**
	 * Write informational message to the system log file.
	 *
	 * @param	 message Message to write
	 */
	protected static void infoLog(String message)
	{
		SystemLog.info(message);
	}


	/**
	 * Write message at finest level to the system logger.
	 *
	 * @param	 message Message to write
	 */
	protected static void finestLog(String message)
	{
		SystemLog.logger.finest(message);
	}


	/**
	 * Write detailed translation message to the log file.
	 *
	 * @param	 message Message to write
	 */
	protected static void transformLog(String message)
	{
		m_tracerTransform.finest(message);
	}


	/**
	 * Localize warning message and write to system log file.
	 *
	 * @param translationID Warning message translation ID.
	 * @param message Message to write
	 */
	protected static void warnLog(String translationID, String message)
	{
		SystemLog.warn(CRSmain.translator.localize1(translationID, message));
	}


	/**
	 * Validate a string using Util.validString.
	 *
	 * @param	str String to validate.
	 * @return  the result of Util.validString.
	 */
	protected static String validString(String str)
	{
		return(Util.validString(str));
	}


	/**
	 * Place the get order with the Instrumentation service
	 *
	 * @param ip                - Ip address
	 * @param getQueries        - Object identifiers
	 * @param trapCommunityName - community name from the trap
	 * @param reportError       - log get failures
	 * @return  true if no get succeeded, otherwise false
	 */
	public boolean placeSnmpOrder(String ip, String[] getQueries, String trapCommunityName, boolean reportError) throws SNMPProblemException
	{

		// The counters are static, so only one order may be outstanding at a time. The count is
		// set before the order is placed so callbacks count down from the full total. Its OIDs
		// are numbered on from the last order's, so late answers to that one are told apart.
		synchronized(this) {
			m_orderBase += m_orderSize;
			m_orderSize = getQueries.length;
		}
		m_currentGet = getQueries.length;
		m_successfullGets = 0;
		m_reportError = reportError;

		String community = CRSmain.communityFile.getCommunity(ip, trapCommunityName);

		// place the order
		SystemLog.info("Placing SNMP get order. Community: " + community + " IP: " + ip);

		// the community comes from the community file
		m_service.placeInspectionOrder(ip, 161, 3, 10, 6000L, (byte)0xA0, community, getQueries, this, m_orderBase);

		synchronized(m_currentGetLock) {
			try{
				int count = 0;
				// Waits in 1 s steps and checks for shutdown after each. The timeout fires after
				// the 62nd wait, about 62 s. With no queries the loop is skipped and true is
				// returned.
				while(m_currentGet > 0) {
					System.out.println("Waiting " + m_currentGet);
					m_currentGetLock.wait(1000);
					if (shuttingDown()) {
						throw(new SNMPProblemException("Shutdown SNMP get abort"));
					}
					if (count++ > 60) {
						throw(new SNMPProblemException("Timeout SNMP get abort"));
					}
				}
			}
			catch(InterruptedException e) {
				// An interrupt ends the wait early, and the result then counts only the gets
				// delivered so far.
				;	// so be it
			}
		} // sync

		if (0 == m_successfullGets) return true;
		else return false;
	} //SNMPBase::placeSnmpOrder



	/**
	 * deliverSuccessfulOrder
	 *
	 * @param iOrderNum    - order number: the order's first number plus the result set table index
	 * @param vb           - varbind from snmp
	 */
	public synchronized void deliverSuccessfulOrder(int iOrderNum, SnmpVarBind vb)
	{
		iOrderNum -= m_orderBase;	// the OID's index in the current order
		if (iOrderNum < 0 || iOrderNum >= m_orderSize)
			return;	// a late answer to an earlier order, ended by timeout, shutdown or interrupt
		String value = "";
		String name = vb.getName();

		try {
			switch (vb.getType()) {
				case 65:	// counter
					value += vb.getValue();
					break;

				case 66:	// gauge
					value += vb.getValue();
					break;

				case 2:		// integer
					value += vb.getValue();
					break;

				case 4:		// octet string
					// Each byte becomes one char, so binary values such as MAC addresses survive.
					value = new String((byte[])vb.getValue(), StandardCharsets.ISO_8859_1);
					break;

				case 6:		// object identifier
					value += vb.getValue();
					break;

				case 67:	// timeticks
					value += vb.getValue();
					break;

				case 64:	// ip address
				{
					InetAddress address = (InetAddress) vb.getValue();
					value = address.getHostAddress();
				}
				break;

				case 68:	// opaque
				{
					byte[] opaque = (byte[]) vb.getValue();
					StringBuffer sbufOpaque = new StringBuffer();
					for (int j = 0; j < opaque.length; j++) {
						// Masking avoids sign extension. Bytes are not zero-padded and each is
						// followed by a space: 0x0A, 0xFF gives "a ff ".
						sbufOpaque.append(Integer.toHexString(opaque[j] & 0xFF));
						sbufOpaque.append(' ');
					}
					value = sbufOpaque.toString();
				}
				break;

				default:
					value = "<unknown value type>";
					break;

			}

			m_tracer.finest("    get succeeded: " + name + "=" + SnmpProblemTable.toVisible(value) +
							" iOrderNum = " + iOrderNum);

			SnmpProblem.deliverGet(iOrderNum, name, value);  // tell the world
			// Counted before notifyOrderer so the woken waiter sees this success.
			m_successfullGets++;
			notifyOrderer();

		}
		catch(Exception e) {
			// Routed through reportError so the outstanding count still drops and the waiter is
			// not left to time out.
			SystemLog.error(e);
			reportError(e.toString(), iOrderNum);
		}

	}//deliverSuccessfulOrder


	/**
	 * deliverFailedOrder
	 *
	 * @param iOrderNum    - order number: the order's first number plus the result set table index
	 * @param iErrorStatus - snmp error status
	 */
	public synchronized void deliverFailedOrder(int iOrderNum, int iErrorStatus)
	{
		iOrderNum -= m_orderBase;	// the OID's index in the current order
		if (iOrderNum < 0 || iOrderNum >= m_orderSize)
			return;	// a late answer to an earlier order, ended by timeout, shutdown or interrupt
		String error="";

		// get error text from snmp
		if (iErrorStatus > 0) {
	      error = SnmpConstants.errorIDToString(iErrorStatus);
	    }

		reportError(error, iOrderNum);

	}//deliverFailedOrder


	/**
	 * Always counts the get down, even when m_reportError suppresses logging. The message details
	 * come from m_message, the message sendMessage is processing.
	 */
	private void reportError(String err, int iOrderNum)
	{

		String error = m_loc.localize3("SNMP_GET_FAILED",
			getMessageData("SYSTEM_NAME") + " " +
			getMessageData("SYSTEM_IP") + " " +
			getMessageData("SNMP_EVENT_ID") + " " +
			SnmpProblem.getFilterName(),
			SnmpProblem.getOrderOid( iOrderNum ),
			err);

		if (m_reportError)
			SystemLog.error(error);

		m_tracer.finest("      get failed: " + SnmpProblem.getOrderOid( iOrderNum ) +
					  " iOrderNum = " + iOrderNum);

		notifyOrderer();

	}//reportError


	private void notifyOrderer()
	{

		synchronized(m_currentGetLock) {
			// Only the last outstanding result wakes the waiter.
			if (--m_currentGet == 0) {
				m_currentGetLock.notify();
			}
		}
	}


	/**
	 * logNotificationFailure
	 *
	 * @param t       -  message & payload
	 * @param url      - url whose arguments are traced
	 * @param varBinds - varbinds to trace
	 * @param reason   - cause of the rejection
	 * @param status   - status to forward
	 */
	protected static void logNotificationFailure(
		SnmpProblemTable t,
		ArsURL url,
		String[] varBinds,
		String reason,
		String status)
	{

		SystemLog.info(t.gets("MESSAGE_ID"), "Trap rejected: " + t.gets("SNMP_EVENT_ID") +
							", cause: " + reason);
		String[] arguments = url.getArguments();
		for (int index = 0; index < url.getArgumentCount(); index++) {
			m_tracer.finest("    key: " + arguments[index]);
		}

		for (int index = 0; index < varBinds.length; index++) {
			m_tracer.finest("    varBind: " + varBinds[index]);
		}

		// Status is forwarded only when a NOTICE_ID is present, and the forwarded object is
		// m_message, not t.
		if (t.containsKey("NOTICE_ID")) {
			t.put("STATUS", status);
			m_tracer.fine("Status " + status + "sent to CIM: " + t.gets("SNMP_EVENT_ID"));
			Outbound.forwardStatus(m_message); // send trap message forward with status filled in
		}

	}//logNotificationFailure


	/**
	 * isOutboundRunning
	 * @return  true if handler thread is running.
	 */
	protected boolean isOutboundRunning() {
		return Outbound.isRunning();
	}


	/**
	 * isInboundRunning
	 * @return  true if handler thread is running.
	 */
	protected boolean isInboundRunning() {
		return(Inbound.m_running);
	}


	/**
	 * acceptingAllLogs
	 * @return	flag indicating if handler is accepting all SNMP Logs
	 */
	protected static boolean acceptingAllLogs() {
		try {
			// A failure reading the setting counts as not accepting all logs.
			return(m_acceptAll.getIntValue() > 0);
		}
		catch(ARSException e) {
			errorLog(e);
			return(false);
		}
	}


	/**
	 * getAcceptAllSetting
	 * @return  Handle to acceptAll setting object
	 */
	protected static DWORDSetting getAcceptAllSetting(){
		DWORDSetting s = null;
		try {
			s = new DWORDSetting("ACCEPT_ALL_LOGS", false, 0, 0, 1);
		}
		catch(Exception e){
			errorLog(e);
		}
		// Null when the setting could not be created.
		return(s);
	}


	/**
	 * Determine if the shutting down is in progress
	 *
	 * @return  - true if shutting down is in progress
	 */
	private static boolean shuttingDown()
	{
		return(!Inbound.m_running);
	}


	/**
	 * return this object
	 *
	 * @return  - this object's reference
	 */
	protected static SNMPBase getInstance()
	{
		return(m_me);
	}


	/**
	 * return String from m_message
	 *
	 * @param  id - key for value
	 * @return  - string value
	 */
	protected static String getMessageData(String id)
	{
		return m_message.getValue(id);
	}


	// SETTINGS AND FILES
	protected static Vector m_disabledFilters = null;
	protected static LocalizedString m_loc = ARSException.getLocalizedHandler();
	protected static long m_duplicateMS = 0;
	protected static long m_deferred = 0;

	/**
	 * Paths are built with "/" separators, which Java takes on Windows too.
	 */
	protected static String m_filterMapFileName = EnvironmentInfo.root + "/" + "filtermap.xml";
	protected static String m_newfilterMapFileName = EnvironmentInfo.root + "/" + "filtermap.cpq.xml";
	protected static String m_disabledFilterFileName = EnvironmentInfo.root + "/" + "DisabledFilters.txt";
	protected static String m_eventDirectory = EnvironmentInfo.root + "/" + "events/";
	protected static String m_nvbFileName = EnvironmentInfo.root + "/nvb.txt";
	protected static String m_nvbiFileName = EnvironmentInfo.root + "/nvbi.txt";

	protected static DWORDSetting m_acceptAll = getAcceptAllSetting();
	protected static String m_defaultSeverity = "1";

	protected static String sysName = "";

	// GET
	private static boolean m_reportError = true;
	private static Integer m_currentGetLock = new Integer(0);
	private static int m_currentGet = 0;
	private static int m_successfullGets = 0;
	// The number of the current order's first OID, and its count of OIDs.
	private static int m_orderBase = 0;
	private static int m_orderSize = 0;
	private static SnmpService m_service = null;

	// DIAGNOSTICS
	protected static Logger m_tracer = Trace.getTracer("TRACE_SNMP");
	private static Logger m_tracerTransform = Trace.getTracer("TRACE_TRANSFORM");

	private static SNMPBase m_me = null;
	private static Message m_message = null;

	protected static boolean m_localOnly = false;
	/**
	 * Per-IP failure record. Absent means no recent failure, 0 means one failure, and any other
	 * value is the time in ms of a later failure.
	 */
	private static Hashtable<String, Long> SNMPfail = new Hashtable<String, Long>();
} //SNMPBase
