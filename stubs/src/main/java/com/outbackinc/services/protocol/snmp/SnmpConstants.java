package com.outbackinc.services.protocol.snmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.SMIConstants;

/**
 * Replaces SnmpConstants of the commercial com.outbackinc SNMP library, which no registry serves.
 */
public class SnmpConstants
{
	/** the status of an OID whose request got no answer */
	public static final int TIMEOUT = 1000;

	/**
	 * @return the name of an SNMP error status, of the exceptions noSuchObject (128),
	 *         noSuchInstance (129) and endOfMibView (130), or of TIMEOUT
	 */
	public static String errorIDToString(int errorID)
	{
		switch (errorID)
		{
			case SMIConstants.EXCEPTION_NO_SUCH_OBJECT: return "noSuchObject";
			case SMIConstants.EXCEPTION_NO_SUCH_INSTANCE: return "noSuchInstance";
			case SMIConstants.EXCEPTION_END_OF_MIB_VIEW: return "endOfMibView";
			case TIMEOUT: return "timeout";
			default: return PDU.toErrorStatusText(errorID);
		}
	}
}
