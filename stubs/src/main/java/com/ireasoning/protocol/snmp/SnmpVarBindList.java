package com.ireasoning.protocol.snmp;

import java.util.ArrayList;

/**
 * Replaces SnmpVarBindList of the commercial com.ireasoning SNMP library, which no registry
 * serves: the varbinds of a trap, in order.
 */
public class SnmpVarBindList extends ArrayList<SnmpVarBind>
{
	private static final long serialVersionUID = 1L;
}
