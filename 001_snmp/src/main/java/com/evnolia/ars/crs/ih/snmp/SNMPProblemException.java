package com.evnolia.ars.crs.ih.snmp;

/**
 * Exception raised while handling SNMP problems.
 */
public final class SNMPProblemException
		extends
			Exception
{
	private static final long serialVersionUID = 6449264646824958502L;

	/**
	 * Carries only a message text, with no chained cause.
	 */
	public SNMPProblemException(final String msg)
	{
		super(msg);

		return;
	}
}
