package com.ireasoning.protocol.snmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Replaces SnmpPdu of the commercial com.ireasoning SNMP library, which no registry serves:
 * an agent's response, over SNMP4J's PDU.
 */
public class SnmpPdu
{
	private PDU m_pdu;

	SnmpPdu(PDU pdu)
	{
		m_pdu = pdu;
	}

	public SnmpVarBind getVarBind(int i)
	{
		VariableBinding vb = m_pdu.get(i);
		return new SnmpVarBind(new SnmpOID((OID)vb.getOid().clone()), new SnmpDataType(vb.getVariable()));
	}

	public SnmpVarBind getFirstVarBind()
	{
		return getVarBind(0);
	}

	public SnmpVarBind[] getVarBinds()
	{
		SnmpVarBind[] ret = new SnmpVarBind[m_pdu.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = getVarBind(i);
		return ret;
	}

	/**
	 * @return the SNMP error status, 0 for none; 2 (noSuchName) for an OID the agent lacks.
	 */
	public int getErrorStatus()
	{
		return m_pdu.getErrorStatus();
	}

	public String getErrorStatusString()
	{
		return m_pdu.getErrorStatusText();
	}
}
