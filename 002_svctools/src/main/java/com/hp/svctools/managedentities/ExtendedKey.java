/*
 * Splits a host name at its first dot into a key and an extension, keeping a four-part dotted
 * number whole as the key; the key alone decides isDefined.
 */
package com.hp.svctools.managedentities;

import java.util.StringTokenizer;

public class ExtendedKey {
	private String m_key;
	private String m_keyExtension;
	
	public ExtendedKey(String key, String keyExtension) {
		m_key = key;
		m_keyExtension = keyExtension;
	}

    public ExtendedKey(String nameOrIp) {
        if (!isIp(nameOrIp)) {
            int i = nameOrIp.indexOf(".");
            if (i != -1) {
                m_key = nameOrIp.substring(0, i);
                m_keyExtension = nameOrIp.substring(i+1);
            }
            else {
                m_key = nameOrIp;
                m_keyExtension = null;
            }
        }
        else {
            m_key = nameOrIp;
            m_keyExtension = null;
        }
    }

	@Override
	public String toString() {
		return (m_key + " " + m_keyExtension);
	}
	
	public boolean isDefined() {
		if (m_key != null) {
			return true;
		}
		return false;
	}
	
	public String getKey() {
		return m_key;
	}
	
	public String getKeyExtension() {
		return m_keyExtension;
	}
		
    /**
     * True only for a non-empty string containing a dot that splits into exactly four tokens, each
     * a non-negative decimal int; StringTokenizer skips empty tokens, so "1..2.3" yields three and
     * fails.
     */
    private static boolean isIp(String nameOrIp){
        boolean rval = false;
        if (nameOrIp != null && nameOrIp.length() > 0
                && (Character.isDefined(nameOrIp.charAt(0)))
                && (nameOrIp.indexOf(".") != -1)) {
            rval = true;
            StringTokenizer st = new StringTokenizer(nameOrIp, ".");
            if (4 == st.countTokens())
                for (int i = 0; i < 4; i++)
                    try {
                        if (0 > Integer.parseInt(st.nextToken(), 10)) {
                            rval= false; break;
                        }
                    } catch(Exception e)
                    {
                        rval = false;
                        break;
                    }
            else rval= false;
        }
        return rval;
    }

}
