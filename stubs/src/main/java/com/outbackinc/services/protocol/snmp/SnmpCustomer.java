package com.outbackinc.services.protocol.snmp;

/**
 * Replaces SnmpCustomer of the commercial com.outbackinc SNMP library, which no registry serves:
 * who places an order with SnmpService and is called back once for each OID of it.
 */
public interface SnmpCustomer
{
	/**
	 * @param iOrderNum the order's base number plus the OID's index in the order
	 */
	public void deliverSuccessfulOrder(int iOrderNum, SnmpVarBind vb);

	/**
	 * @param iErrorStatus an SNMP error status, noSuchObject, noSuchInstance, endOfMibView or
	 *        SnmpConstants.TIMEOUT
	 */
	public void deliverFailedOrder(int iOrderNum, int iErrorStatus);
}
