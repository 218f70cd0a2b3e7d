/*
 * Turns SNMP trap variable bindings into readable text, using one properties file per enterprise,
 * read as "<enterprise>_snmpMsg.properties" and cached in a static table by getRenderer. For a
 * trap key, renderTrap lists supporting values from the key's "_oids" entry, renders the optional
 * "_xml" template and merges both into the "_message" MessageFormat pattern; renderTrapCalloutData
 * renders "_coxml" into name/value pairs instead. XML templates are processed in two passes over
 * the same DOM: the one-argument walk methods record every named MACRO, ATOM and TABLE node list
 * in m_macroNodes, and the rendering methods then resolve empty, name-only elements from that map.
 * Each ATOM picks one OID value, turns it into a byte array, cuts out an octet and bit range, and
 * formats it as ASCII, binary, decimal, octal or hex text. m_macroNodes, m_calloutData and the
 * XML-style flags are per-renderer state shared by every call made on the same enterprise's
 * renderer.
 */
package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.logging.SystemLog;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.FileInputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instances are created only through getRenderer, so each enterprise code maps to a single
 * renderer whose message file is loaded once; purgeRenderers drops them all so the next call reads
 * the files again.
 */
public class SNMPRenderer
extends SNMPBase
{
    /**
     * Returns the renderer for an enterprise, loading its message file on first use.
     *
     * @param enterprise The enterprise code.
     *
     * @exception SNMPProblemException
     *
     */
    public static synchronized SNMPRenderer getRenderer(String enterprise)
    throws SNMPProblemException
    {
        // The whole lookup-and-create sequence runs under the class lock, so two threads asking
        // for the same new enterprise get the same instance and the file is read once.
        SNMPRenderer renderer = (SNMPRenderer) m_renderers.get(enterprise);

        if (renderer == null) {
            // The renderer is cached before its file is loaded, and a failed load leaves m_snmpMsg
            // null; that renderer still stays cached, and renderTrap answers "ERROR: no message
            // file" until purgeRenderers empties the table.
            m_renderers.put(enterprise, renderer = new SNMPRenderer(enterprise));
            // The name is a relative path, so FileInputStream resolves it against the process's
            // working directory; for enterprise "E1" it reads "E1_snmpMsg.properties".
            renderer.loadMessageFile(enterprise + "_snmpMsg.properties");
            infoLog("Loaded " + enterprise + "_snmpMsg.properties");
        }

        return renderer;
    }

    /**
     * Counts the run of decimal digits that starts at index, stopping at the first non-digit or at
     * the end; for "$12x" and index 1 it returns 2. RegexExpression uses it to find how long a $n
     * group reference is.
     */
    private static int  getDigits(String string, int index)
    {
    	int rval = 0;
    	
    	while(index < string.length() && Character.isDigit(string.charAt(index++)))
    		rval ++;
    	return rval;
    }
    
    /**
     * Holds one numeric table bound or lookup key parsed from text, with the parsed value kept in
     * m_u, m_l or m_d depending on m_mode. numericKeyMatch parses three of these, promotes them to
     * a common mode and tests the key against the bounds with lt and gt.
     */
    protected static class ANumber
    {
    	/**
    	 * Returns whether this value lies below boundary; both numbers must already be in the same
    	 * mode (promote does that), because only the field belonging to this number's mode is
    	 * compared. An undefined number is never below anything.
    	 */
    	protected boolean lt(ANumber boundary)
    	{
    		boolean rval = true;
    		
            switch (m_mode)
            {
	        		case NUNDEFINED:
	        			rval = false;
	        			break;
	        			
	        		case NUNSIGNED:
            		case NHEX:
            				// BigInteger.compareTo yields -1, 0 or 1, so -1 means strictly
            				// smaller.
            				rval = ((-1) == m_u.compareTo(boundary.m_u));
            				System.out.println("ltu key=" +m_u+" value="+boundary.m_u+" rval="+ rval+" string="+m_s);
            				break;
            				
            		case NSIGNED:
            				rval = m_l < boundary.m_l;
            				break;
            				
            		case NDOUBLE:
            				// For doubles a key only counts as below the bound when it is further
            				// below than half a unit of the chosen decimal place. With bound 1,
            				// tolerance 0.5 and a positive bound the limit is 0.500000001: key
            				// 0.4999 differs by 0.5001 and is below, key 0.5 differs by exactly
            				// 0.5 and is not, so 0.5 rounds into the range.
            				double tol = m_tolerance + (boundary.m_d >= 0 ? FPRNDCONSTANT : MFPRNDCONSTANT);
            				
            				rval = m_d < boundary.m_d && ((boundary.m_d - m_d) > tol);
		    				System.out.println("ltd key="+m_d + " value="+boundary.m_d+" rval="+ rval+" string="+m_s);
		    				break;
            }
    		
    		return rval;
    	}

    	/**
    	 * Mirror of lt for the upper bound, with the same same-mode requirement and the same false
    	 * result for an undefined number.
    	 */
    	protected boolean gt(ANumber boundary)
    	{
    		boolean rval = true;
    		
            switch (m_mode)
            {
	        		case NUNDEFINED:
	        			rval = false;
	        			break;
	        			
	        		case NUNSIGNED:
            		case NHEX:
            				rval = (1 == m_u.compareTo(boundary.m_u));
            				System.out.println("gtu key=" +m_u+" value="+boundary.m_u+" rval="+ rval+" string="+m_s);
            				break;
            				
            		case NSIGNED:
            				rval = m_l > boundary.m_l;
            				break;
            				
            		case NDOUBLE:
            				// The nudge has the opposite sign to lt, so exactly half a unit above
            				// the bound is already outside. With bound 2 and tolerance 0.5 the
            				// limit is 0.499999999: key 2.5 is above, 2.4999 is not, which gives
            				// the half-open band [low-0.5, high+0.5) for whole-number bounds.
            				double tol = m_tolerance + (boundary.m_d >= 0 ? MFPRNDCONSTANT : FPRNDCONSTANT);
            				rval = m_d > boundary.m_d && ((m_d - boundary.m_d) > tol);
		    				System.out.println("gtd key="+m_d + " value="+boundary.m_d +" rval="+ rval+" string="+m_s);
		    				break;
            }
    		
    		return rval;
    	}
    	
    	/**
    	 * Sets the tolerance to half a unit of the given decimal place: 0 digits gives 0.5, 2
    	 * digits gives 0.005. Only the NDOUBLE branches of lt and gt read it, and it must be set
    	 * on the number whose lt or gt is called, which in numericKeyMatch is the key.
    	 */
    	protected void significant(int signif)
    	{
    		double d = Math.pow(10, signif);
    		
    		m_tolerance = 0.5/d;
    	}
    	
    	/**
    	 * Moves the value into m_d when widening to NDOUBLE, and into m_l when widening to
    	 * NSIGNED. A NUNDEFINED number never changes mode, so lt and gt on it stay false.
    	 */
    	protected void promote(int mode)
    	{
    		// Widening NUNSIGNED to NHEX needs no move because both keep their value in m_u; going
    		// from the BigInteger to NSIGNED keeps only its low 64 bits, as BigInteger.longValue
    		// does.
    		if(m_mode != NUNDEFINED)
    		{
		    	if(mode == NDOUBLE && (m_mode != NDOUBLE))
		    	{
		    		if (m_mode == NSIGNED)
		    			m_d = m_l;
		    		else
		    			m_d = m_u.doubleValue();
		    	}
		    	else if(mode == NSIGNED && (m_mode != NSIGNED))
		    		m_l = m_u.longValue();
		    	
	    		m_mode = mode;
    		}
    	}
    	
    	/**
    	 * Parses digit by digit with BigInteger arithmetic so values of any length fit. With radix
    	 * 16 the first two characters (the "0x") are dropped and letters lowercased: "0x1F"
    	 * becomes "1f" and yields 1*16+15 = 31. A bare "0x" leaves nothing to read and yields
    	 * zero; a sign, dot or other character throws NumberFormatException, which converts turns
    	 * into false.
    	 */
    	protected BigInteger parseBigInteger(String s, int radix)
    	{
    		BigInteger rval = BigInteger.ZERO;
    		BigInteger pvalue = BigInteger.valueOf(10);
    		int i;
    		
    		if(radix == 16)
    		{
    			s = s.substring(2).toLowerCase();
    			pvalue = BigInteger.valueOf(16);
    		}
    		
            for(i=0; i<s.length(); i++)
            {
            	long lc;
            	char c = s.charAt(i);

            	rval = rval.multiply(pvalue);
            	if (Character.isDigit(c))
            	{
	            	lc = c - '0';
	            	rval = rval.add(BigInteger.valueOf(lc));
            	}
            	else if(radix == 16 && c >= 'a' && c <= 'f')
            	{
	            	lc = (c - 'a') + 10;
	            	
	            	rval = rval.add(BigInteger.valueOf(lc));
            	}
            	else
            		throw(new NumberFormatException());
            }
    		
    		return rval;
    	}
    	
    	/**
    	 * Detects the mode from m_s, stores it in m_mode and parses into the matching field;
    	 * returns false for null or empty text and when parsing fails. m_mode keeps the detected
    	 * mode even on failure, so the result must be checked before the value is used.
    	 */
    	protected boolean converts()
    	{
    		boolean rval = true;

    		try
    		{
	    		switch(m_mode = getMode())
	    		{
		    		case NUNDEFINED:
		    			rval = false;
		    			break;
		    			
		    		case NUNSIGNED:
		    				m_u = parseBigInteger(m_s, 10);
		    				break;
		    				
		    		case NHEX:
		    				m_u = parseBigInteger(m_s, 16);
		    				break;
		    				
		    		case NSIGNED:
		    				m_l = Long.parseLong(m_s);
		    				break;
		    				
		    		case NDOUBLE:
		    				m_d = Double.parseDouble(m_s);
		    				break;
	    		}
    		}
    		catch(NumberFormatException e)
    		{
    			rval = false;
    		}
    		return rval;
    	}
    	
    	/**
    	 * Classifies the text in a fixed order: a "0x" prefix means hex, else any '.' means
    	 * double, else a leading '-' means signed, else unsigned. So "-3.5" is a double, and
    	 * "12.345" is a double with m_significance 3, the count of characters after the first dot.
    	 */
    	protected int getMode()
    	{
    		int rval = NUNDEFINED;
    		
    		if(m_s != null && m_s.length() > 0)
    		{
	    		if(m_s.startsWith("0x"))
	    			rval = NHEX;
	    		else
	    		{
	    			int i;
	    			
	    			if(-1 != (i = m_s.indexOf('.')))
	    			{
	    				m_significance = (m_s.length()-i)-1;
	    				rval = NDOUBLE;
	    			}
	    			else if(m_s.startsWith("-"))
	    				rval = NSIGNED;
	    			else
	    				rval = NUNSIGNED;
	    		}
    		}
    		
    		return rval;
    	}
    	
    	/**
    	 * Current representation; converts sets it from the text and promote raises it.
    	 */
    	int m_mode = 0;
    	/**
    	 * Characters after the first '.', set only for doubles; numericKeyMatch passes the larger
    	 * of the two bounds' counts to significant.
    	 */
    	int m_significance = 0;
    	String m_s = null;
    	BigInteger m_u = BigInteger.ZERO;;
    	long	m_l = 0;
    	double m_d = 0;
    	double m_tolerance = 0;
    	
    	/**
    	 * Mode codes in widening order: numericKeyMatch takes the numerically largest mode among
    	 * key and both bounds, so any double forces a double comparison and a signed value
    	 * outranks unsigned or hex.
    	 */
    	static final int NUNDEFINED = 0;
    	static final int NUNSIGNED = 1;
    	static final int NHEX	= 2;
    	static final int NSIGNED = 3;
    	static final int NDOUBLE = 4;
    	
    	/**
    	 * A tiny offset added to or taken from the half-unit tolerance so that a difference of
    	 * exactly half a unit falls inside at the lower bound and outside at the upper bound.
    	 */
    	static final double FPRNDCONSTANT = 0.000000001;
    	static final double MFPRNDCONSTANT = -0.000000001;
    }

    /**
     * Data type codes produced by getDataType from a MIBOBJECT's type text; an unknown name yields
     * 255, which matches none of these cases, so transformInput leaves the data empty.
     */
    static final int OPAQUE = 0;
    static final int STRING = 1;
    static final int DISPLAYSTRING = 2;
    static final int INTEGER = 3;
    static final int INTEGER64 = 4;
    static final int COUNTER = 5;
    static final int GAUGE = 6;
    static final int TIMETICKS = 7;
    static final int IPADDRESS = 8;
    static final int IDENTIFIER = 9;
    
    /**
     * Splits a Perl-style substitution "=~s/regex/replacement/flags" into a regex, Pattern flags,
     * a token list for the replacement and a residual suffix. Text not starting with "=~s/" leaves
     * the regex and the token list empty.
     */
    protected static class RegexExpression	{
    	
    	protected RegexExpression(String re)
    	{
    		String expression = re;
    		
    		String substitution = "";
    		int state = 0;
    		int nfi = 0;
    		String sflags = "";
    		
    		// Every '/' counts as a delimiter, with no escape handling: the first closes the
    		// regex, the second closes the replacement, and everything after it becomes the flag
    		// text.
    		if(re.startsWith("=~s/"))
    		{
    			re = re.substring(4);
    			
    			for(int i = 0; i<re.length(); i++)
    			{
    				switch(re.charAt(i))
    				{
	    				case '/':
	    						if(state == 0)
	    						{
	    							regex =  re.substring(0, i);
	    							nfi = i+1;
	    							state++;
	    						}
	    						else
	    						{
	    							substitution = re.substring(nfi, i);
	    							sflags = re.substring(i+1);
	    							i = re.length();
	    						}
	    						break;
    				}
    			}
    			
    		}
    		
    		traceLog("REGEX=" + regex + " sub=" +substitution +" flags=" +sflags);
    		if(sflags.length() > 0)
    		{
    			char[] badflags = new char[sflags.length()];
    			int i;
    			int bci = 0;
    			
    			badflags[0] = 0;
    			
    			for(i=0; i< sflags.length(); i++)
    			{
    				switch(sflags.charAt(i))
    				{
	    				case 'I':
	    				case 'i':
	    						flags |= Pattern.CASE_INSENSITIVE;
	    						break;
	    				case '\\':
	    						residual = sflags.substring(i);
	    						i = sflags.length();
	    						break;
	    						
	    				default:
	    						if(Character.isWhitespace(sflags.charAt(i)))
	    						{
	    							residual = sflags.substring(i+1);
	    							i = sflags.length();
	    							break;
	    						}
	    						else if(bci < (badflags.length + 1))
	    						{
	    							residual = sflags.substring(i);
	    							i = sflags.length();
	    						}
    				}
    			}
    			
    			if(bci != 0)
    				errorLog("Flags " + String.valueOf(badflags) + " ignored in expression " +
    						"\""+expression+"\"");
    		}
    		
    		// Turns the replacement into m_sublist, a list of literal Strings and Integer tokens:
    		// $0..$n give group numbers, $` $' $& and $s give the negative sentinels below, and $$
    		// yields a literal '$'. A '$' followed by anything else stays in the literal text. For
    		// "x$1y" the list is ["x", 1, "y"].
    		if(substitution.length() > 0)
    		{
    			int li = 0;
    			int i;
    			
    			for(i = 0; i<substitution.length(); i++)
    			{
    				if(substitution.charAt(i) == '$')
    				{
    					if(++i < substitution.length())
    					{
    						switch(substitution.charAt(i))
    						{
    							case '`':
    									// Flushes the literal text gathered since li, leaving out
    									// the '$' at i-1, before adding the token.
    									if(li < (i-1))
    										m_sublist.add(substitution.substring(li, i-1));
    									m_sublist.add(BEFOREMATCH);
    									li = i+1;
    									break;
    									
    							case '$':
	    									// Takes the text up to and including the first '$' of
	    									// the pair, so "a$$b" becomes "a$" and then "b".
	    									m_sublist.add(substitution.substring(li, i));
	    									li = i+1;
	    									break;
	    									
    							case '\'':
    										if(li < (i-1))
    											m_sublist.add(substitution.substring(li, i-1));
    										m_sublist.add(AFTERMATCH);
    										li = i+1;
    										break;
    										
    							case '&':
    										if(li < (i-1))
    											m_sublist.add(substitution.substring(li, i-1));
		    								m_sublist.add(ATMATCH);
    										li = i +1;
    										break;
    										
    							case 's':
    										if(li < (i-1))
    											m_sublist.add(substitution.substring(li, i-1));
		    								m_sublist.add(SYSNAME);
    										li = i +1;
    										break;
    										
							default:
    									int digits;
    									
    									// Multi-digit group numbers are read whole: for "$12" the
    									// token is 12 and li moves past both digits; the outer
    									// loop then steps over those digit characters without
    									// effect because they are not '$'.
    									if(0 != (digits = getDigits(substitution, i)))
    									{
   											if(li < (i-1))
   												m_sublist.add(substitution.substring(li, i-1));
   											
	    									li = i+digits;
    										m_sublist.add(Integer.valueOf(substitution.substring(i, li)));
    									}
				    					break;
    						}
    					}
    				}
    			}
    			
    			// Appends any literal text left after the last token.
    			if(li < substitution.length())
    				m_sublist.add(substitution.substring(li, substitution.length()));
    		}
    	}
    	
    	/**
    	 * Pattern source; an empty pattern, as left for text without the "=~s/" prefix, matches at
    	 * position 0 of any data.
    	 */
    	String regex = "";
    	ArrayList m_sublist = new ArrayList();
    	int flags = 0;
    	String residual = "";
    	
    	/**
    	 * Sentinel tokens kept below zero so they never collide with a group number;
    	 * execSubstitution turns them into the text before the match, after the match, the match
    	 * itself and sysName.
    	 */
    	static final int BEFOREMATCH	= -1;
    	static final int AFTERMATCH		= -2;
    	static final int ATMATCH		= -3;
    	static final int SYSNAME		= -4;
    	
    	static final int LASTTOKEN		= SYSNAME;
    }
    
    /**
     * Empties the cache under the same lock as getRenderer; renderers already handed out keep
     * working with the files they loaded.
     */
    public static synchronized void purgeRenderers()
    {
    	m_renderers.clear();
    }
    
    /**
     *
     * @param enterprise - The enterprise code
     * @param key - identifies message template
     * @param oids - OID array
     */
    public static String renderTrap(String enterprise, String key, String[] oids)
    throws SNMPProblemException
    {
        // Fetches or creates the enterprise's renderer and delegates; an SNMPProblemException from
        // rendering reaches the caller unchanged.
        return(getRenderer(enterprise).renderTrap(key, oids));
    }
    
    public static String renderXML(String enterprise, NodeList macros, String[] oids)
    throws SNMPProblemException
    {
        // Renders an already parsed node list directly, skipping the parse and the walk pass, so
        // names referenced inside it resolve only against what m_macroNodes still holds from this
        // renderer's last renderXML call.
        return(getRenderer(enterprise).renderXMLMacro(macros, oids));
    }


    /**
     * Returns callout data in a hashtable.
     *
     * @param enterprise The enterprise code
     * @param key identifies message template
     * @param oids OID array
     */
    public static Hashtable renderTrapCalloutData(String enterprise, String key, String[] oids)
    throws SNMPProblemException
    {
        // Returns the renderer's own m_calloutData table, which the next callout render for this
        // enterprise clears and refills.
        return(getRenderer(enterprise).renderTrapCalloutData(key, oids));
    }


    // private constructor, can only use the factory
    private SNMPRenderer(String enterprise)
    throws SNMPProblemException
    {
        // m_localOnly starts false; renderXMLLookup sets it to true when a table result carries
        // the ~~LocalOnly~~ prefix.
        m_enterprise = enterprise;
        m_localOnly = false;
    }

    /**
     * Returns the OID label for a given key, and OID tree.
     * @param enterprise The enterprise code.
     * @param key The key that identifies the template to use.
     * @param oid The complete OID used in trap.
     */
    public static String getOidName(String enterprise, String key, String oid)
    {
        // Errors from getting the renderer are logged and turn into an empty label.
        String rval = "";
		
        try
        {
            rval = getRenderer(enterprise).getOidName(key,oid);
        }
        catch(Exception e)
        {
            errorLog(e);
        }
		
        return rval;
    }

    /**
     * Returns the OID label, given a key, and OID tree.
     * @param key The key that identifies the template to use.
     * @param oid The complete OID used in trap.
     */    
    private String getOidName(String key, String oid)
    {
        // Finds the label of the first "_oids" template whose OID prefix fits the given OID,
        // splitting each "oid:label" token as renderTrap does. Returns "" when there is no message
        // file, no "_oids" entry or no fitting template.
        String label = "";
		
        if(m_snmpMsg == null)
            return "";
		
        String oidTemplates = (String) m_snmpMsg.get(key + "_oids");
		
        if(oidTemplates == null)
            return "";
		
        // loop through and get individual oid templates
        StringTokenizer oidTokenizer = new StringTokenizer(oidTemplates, ",");
		
        while(oidTokenizer.hasMoreTokens())
        {
            String oidTemplate = oidTokenizer.nextToken();
			
            label = "";
			
            // continue if not a valid oid token
            if(oidTemplate.length() < 2)
                continue;
			
            // split label from oid
            int colon = oidTemplate.indexOf(':');
            // value is the template text before its last '.', so for "1.3.6.1.2.5:Status" it is
            // "1.3.6.1.2" and the label is "Status"; this relies on the label holding no '.'.
            int dot   = oidTemplate.lastIndexOf('.');
			
            if(colon == -1)
                continue;
			
            String value = oidTemplate.substring(0, dot);
            label = oidTemplate.substring(colon + 1);
			
            String entry = oid;
			
            if (entry == null)
                return "";
			
            // See if this is what we are looking for
            if (!entry.startsWith(value)) {
                label = "";
                continue;
            }
			
            // The OID is accepted when it is at most one character longer than the prefix, or when
            // the character right after the prefix is '.', so "1.3.6.1.2.7" fits "1.3.6.1.2".
            if (value.length() + 1 >= entry.length())
                break;

            char c = entry.charAt(value.length());
            if (c == '.')
                break;
        }
		
        return label;
    }
	
    /**
     *
     * @param key The key that identifies the template to use.
     * @param oids OID array.
     */
    public Hashtable renderTrapCalloutData(String key, String[] oids) 
    throws SNMPProblemException
    {
        // null signals a missing message file, as opposed to an empty table for a key without
        // "_coxml".
        if(m_snmpMsg == null) return null;
		
        String xmlcoTemplate = (String) m_snmpMsg.get(key + "_coxml");
		
        // The same table instance is reused, so a table returned by an earlier call is emptied
        // here too.
        m_calloutData.clear();
		
        if(xmlcoTemplate != null) { // we have xml, process it
            try {
                traceLog("Render XML callout data");
                // The rendered text is discarded; only the callout entries that renderXMLMacro
                // puts into m_calloutData are returned.
                renderXML(xmlcoTemplate, oids);
				
            } catch (SNMPProblemException e) {
                // SNMPProblemException, including "noData" and "TrapRejected", goes to the caller;
                // any other failure is logged and gives null.
                throw e;
				
            } catch(Exception e) {
                SystemLog.error(e);
                return null;
            }
        }
		
        System.out.println("renderTrapCalloutData returning " + m_calloutData);
		
        return m_calloutData;
    }



    /**
     * Renders a single trap message
     *
     * @param key The key indicating which template to use from the message file.
     * @param oids Array containing the oids to be rendered. The List will contain only
     * the trap supporting oids.
     * @exception SNMPProblemException
     */
    public String renderTrap(String key, String[] oids)
    throws SNMPProblemException
    {
        // Missing configuration is reported as message text rather than as an exception.
        if(m_snmpMsg == null)
            return "ERROR: no message file";

        // get the list from the keywords for this trap
        String oidTemplates = (String) m_snmpMsg.get(key + "_oids");

        if(oidTemplates == null)
            return "ERROR: " + key + "_oids key not found in message file";

        // loop through and get individual oid templates
        StringTokenizer oidTokenizer = new StringTokenizer(oidTemplates, ",");

        // read all of the snmp values from the trap header
        StringBuffer substitutions = new StringBuffer("\nSupporting SNMP data:\n");

        while(oidTokenizer.hasMoreTokens())
        {
            String oidTemplate = oidTokenizer.nextToken();

            // continue if not a valid oid token
            if(oidTemplate.length() < 2)
                continue;

            // split label from oid
            int colon = oidTemplate.indexOf(':');
	        int dot   = oidTemplate.lastIndexOf('.');

            if(colon == -1)
                continue;

            // Same split as getOidName: value is the template OID without its last component,
            // label the text after the first ':'.
            String value = oidTemplate.substring(0, dot);
            String label = oidTemplate.substring(colon + 1);

            // see if we can match oid in l list of oids  
            for(int index = 0; index < oids.length; index++) {

                // Split the oid entry into two parts, the OID and the value
                String entry = oids[index];

                if (entry == null)
                    continue;
               
                int delimiter = entry.indexOf('=');

                if (delimiter == -1)
                	continue;
                
                String match = entry.substring(0, delimiter);
                
                // See if this is what we are looking for
                if (!match.startsWith(value))
                    continue;
                   
                // Entries at most one character longer than the prefix are accepted as they are;
                // longer ones need a '.' right after the prefix, so "1.3.6.1.2.7=up" fits prefix
                // "1.3.6.1.2" but "1.3.6.1.255=x" does not.
                if (!((value.length() + 1 < match.length())))
                	;
                else {
	                char c = match.charAt(value.length());
	                if ( c != '.')
	                    continue;
                }

                // The buffer starts non-empty with its header, so every label line gets a leading
                // tab.
                if(substitutions.length() > 0)
                    substitutions.append("\t");
                    // substring(delimiter) keeps the '=' in front of the value passed to
                    // SnmpProblemTable.toVisible.
                    String val = entry.substring(delimiter);
                    substitutions.append(label+
                                               SnmpProblemTable.toVisible(val) +
                                               "\r\n");
                    // Only the first fitting oids entry is listed for each template.
                    break;
            }

        }

        // New format begin
        String xmlTemplate = (String) m_snmpMsg.get(key + "_xml");
        String composedMessage = "";
        
        if(xmlTemplate != null) { // we have xml, process it
            try {
                traceLog("Render XML supporting data");
                composedMessage = renderXML(xmlTemplate, oids);
            } catch (SNMPProblemException e) {
                // A "noData" failure, raised when an ATOM finds no value, only leaves the XML part
                // empty; other SNMPProblemExceptions such as "TrapRejected" abort the render, and
                // any other exception is logged.
                if (-1 == e.toString().indexOf("noData"))
                    throw e;
            } catch(Exception e) {
                errorLog(e);
            }
        }

        // get the message from the message file
        String messageKey = key + "_message";
        String template = (String) m_snmpMsg.get(messageKey);

        if(template == null)
            return "ERROR: " + messageKey + " not in message file";

        // yes, this is a problem, the template should have a {1}
        // Display the old text sub since none was supplied...
        String message;
        String substitutionArray[];
        // With a {1} placeholder the template positions the supporting list ({0}) and the XML text
        // ({1}) itself; otherwise {0} gets the XML text followed by a blank line and the
        // supporting list.
        if (-1 != template.indexOf("{1}")){
            substitutionArray = new String[2];
            substitutionArray[0] = substitutions.toString();
            substitutionArray[1] = composedMessage;
        } else {
            composedMessage = composedMessage.concat("\n\n"+substitutions.toString());
            substitutionArray = new String[1];
            substitutionArray[0] = composedMessage;
        }
        // MessageFormat treats single quotes in the template as quoting and braces as
        // placeholders, so literal braces or apostrophes in message files need its escaping.
        message = MessageFormat.format(template, substitutionArray);
        return message;
    }

    //Parse XML message
    private String renderXML(String xmlString, String[] oids)
    throws Exception
    {
        String string = null;

        Document doc = null;

        // The XML declaration is prepended so the property value can hold just the element markup.
        StringReader sr = new StringReader("<?xml version=\"1.0\"?>" + xmlString);

        // The name map is rebuilt for every template, so name references resolve within the
        // template being rendered.
        m_macroNodes = new Hashtable();
        m_renderXMLString = xmlString;

        //Wait for the reader to become ready
        while(!sr.ready())
        	;
        
        int retry = 3;
        
        // Parsing is serialized on CRSmain.DOMParserLock, and external general and parameter
        // entities are switched off before the parse.
        synchronized(CRSmain.DOMParserLock)
        {
	        // Up to three attempts; success sets retry to 0 so the post-decrement test ends the
	        // loop, and a third failure returns an error string holding the template instead of
	        // throwing.
	        while(retry-- != 0)
	        {
	            try
	            {
	            	DOMParser domParser = new DOMParser();
	            	
	            	domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            	domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            	domParser.parse(new InputSource(sr));
	                doc = domParser.getDocument();
	                retry = 0;
	             }
	            catch(Exception e)
	            {
	            	errorLog(e);
	            	
	                if(retry > 0)
	                	warnLog("SNMPRender retry renderXML");
	                else
	                	return "OSEM INTERNAL ERROR: " + xmlString;
	            }
	        }
        }
        
        // getElementsByTagName lists every MACRO in document order, so item(0) is the outermost
        // one; the template needs at least one MACRO element.
        NodeList rootMacroNodes =  doc.getElementsByTagName("MACRO");
        
        // The walk pass must run first: it fills m_macroNodes with every named node list, so the
        // rendering pass can resolve a name-only reference even when it appears before its
        // definition.
        renderXMLMacro(rootMacroNodes.item(0).getChildNodes());

        string = renderXMLMacro(rootMacroNodes.item(0).getChildNodes(),
                                oids);

        // Cleared only on the normal path; an exception from rendering leaves the last template in
        // the field.
        m_renderXMLString = null;

        return string;
    }
 
    /**
     * Applies one substitution to the first match only, since find is called once. With no token
     * in sublist the match is replaced in place: data "Port 12 down", regex "\d+", replacement "X"
     * gives "Port X down". With any token the output is the replacement alone, so "$&" gives just
     * "12" and context must be brought back with $` and $'. No match gives "".
     */
    private static String execSubstitution(Matcher m, ArrayList sublist, String data)
    throws SNMPProblemException
    {
    	StringBuffer rvalb = new StringBuffer(data.length());
    	String rval = "";
    	// -5 marks that no token has been seen; it lies below every sentinel, so any token from
    	// the parser replaces it.
    	int groupNum = RegexExpression.SYSNAME -1;		// An invalid group number
    	
		if(m.find())
		{
			String preResidual = data.substring(0, m.start());
			String postResidual = data.substring(m.end());
				
			for(int i = 0; i<sublist.size(); i++)
			{
				Object o = sublist.get(i);
				
				if(o instanceof String)
					rvalb.append((String) o);
				else
				{
					groupNum = ((Integer) o).intValue();
					
					if(groupNum < RegexExpression.SYSNAME)
						groupNum = RegexExpression.SYSNAME -1;
					else
					{
						switch(groupNum)
						{
							case RegexExpression.BEFOREMATCH:
									rvalb.append(preResidual);
									 break;
									 
							case RegexExpression.AFTERMATCH:
									rvalb.append(postResidual);
									break;
									
							case RegexExpression.ATMATCH:
									String s;
									
									if((s = m.group(0)) != null)
										rvalb.append(s);
									break;
									
							case RegexExpression.SYSNAME:
										if(sysName != null && sysName.length() > 0)
											rvalb.append(sysName);
									break;
									
							default:
									String s1;
									
									// A group number beyond groupCount, or a group that did not
									// take part in the match, adds nothing; $0 is the whole match.
									if(m.groupCount() >= groupNum && (s1 = m.group(groupNum)) != null)
										rvalb.append(s1);
									break;
						}
					}
				}
			}
			
			if(groupNum == (RegexExpression.SYSNAME -1))
				rval = preResidual +rvalb + postResidual;
			else
			rval = rvalb.toString();
		}
		else
			traceLog("REGEX no match " +data);
		
    	return rval;
    }
    
    /**
     * Walk-pass helper for a REGEX element's children: records named MACRO and ATOM node lists in
     * m_macroNodes and walks nested MACRO content so names inside it are recorded too; ATOM
     * content is not walked further.
     */
    private void renderXMLRegex(NodeList macroNodes){
        String name = null;

        traceLog("Render REGEX walk");
       
        //Parse all MACROs
        for(int index = 0;
            index < macroNodes.getLength();
            index = index + 1){

            name = macroNodes.item(index).getNodeName();

            if(name.compareTo("MACRO") == 0){
                String macroName = null;

                NamedNodeMap attributes;
                Node nameNode;
                NodeList children;

                attributes = macroNodes.item(index).getAttributes();
                nameNode = attributes.getNamedItem("name");
                if(nameNode != null){
                    macroName = nameNode.getNodeValue();
                }
                
                children = macroNodes.item(index).getChildNodes();
                if(children.getLength() > 0){
                    if(macroName != null){
                        m_macroNodes.put(macroName, children);
                    }
                    renderXMLMacro(children);
                }
            } else if(name.compareTo("ATOM") == 0){
                NamedNodeMap attributes;
                Node nameNode;
                String atomName = null;

                attributes = macroNodes.item(index).getAttributes();
                nameNode = attributes.getNamedItem("name");
                if(nameNode != null){
                    atomName = nameNode.getNodeValue();
                }
                    
                NodeList children = macroNodes.item(index).getChildNodes();

                if(children.getLength() > 0){
                    if(atomName != null){
                        m_macroNodes.put(atomName, children);
                    }
                }
            }
        }
    }

    
    /**
     * Renders the MACRO or ATOM children of a REGEX element and applies regexExpression to the
     * result. A child with no content is a reference resolved by its name attribute from
     * m_macroNodes. When several MACRO or ATOM children exist each is rendered, but only the last
     * one's text is kept; empty text skips the substitution and yields "".
     */
    private  String renderXMLRegex(NodeList macroNodes,
                                                     String[] oids, String regexExpression)
    throws SNMPProblemException{
        String rval = "";
        String name = null;
        String data = "";
        
        traceLog("Render REGEX");
       
        //Parse all MACROs
        for(int index = 0;
            index < macroNodes.getLength();
            index = index + 1){

            name = macroNodes.item(index).getNodeName();

            if(name.compareTo("MACRO") == 0){
                String macroName = null;

                NamedNodeMap attributes;
                Node nameNode;
                NodeList children;

                children = macroNodes.item(index).getChildNodes();
                //Found a leaf MACRO node that has no children, now have to
                //find its parent that is a macro
                if(children.getLength() == 0){
                     attributes = macroNodes.item(index).getAttributes();
                     nameNode = attributes.getNamedItem("name");
                     if(nameNode != null){
                         macroName = nameNode.getNodeValue();
                     }
                     children = (NodeList) m_macroNodes.get(macroName);
                }
                data = renderXMLMacro(children, oids);
            } else if(name.compareTo("ATOM") == 0){
                NodeList children = macroNodes.item(index).getChildNodes();

                //Found a leaf MACRO node that has no children, now have to
                //find its parent that is a macro
                if(children.getLength() == 0){
                    NamedNodeMap attributes;
                    Node nameNode;
                    String macroName = null;

                    attributes = macroNodes.item(index).getAttributes();
                    nameNode = attributes.getNamedItem("name");
                    if(nameNode != null){
                        macroName = nameNode.getNodeValue();
                    }
                    children = (NodeList) m_macroNodes.get(macroName);
                }
                data = renderXMLAtom(children, oids);
            }
        }
        
        if(data != null && data.length() > 0)
        {
        	traceLog("REGEX executing expression " +data+regexExpression);
        	// The expression is reparsed and the Pattern recompiled on every render.
        	RegexExpression re = new RegexExpression(regexExpression);
	    	
	    	try
	    	{
	    		Pattern p = Pattern.compile(re.regex, re.flags);
	    		Matcher m = p.matcher(data);
	    		
	    		
	    		// The residual, such as "kB" from "/i kB", is appended even when the substitution
	    		// produced nothing.
	    		rval = execSubstitution(m, re.m_sublist, data) + re.residual;
	    	}
	    	catch(PatternSyntaxException e)
	    	{
	    		errorLog(e);
	    		// An invalid pattern becomes an SNMPProblemException, which callers treat as a
	    		// hard failure rather than missing data.
	    		throw new SNMPProblemException(e.toString());
	    	}
        }	
        
        traceLog("REGEX returning " +rval);
        return rval;
    }
 
    /**
     * Walk pass: records every named MACRO and ATOM node list in m_macroNodes and descends into
     * MACRO, LOOKUP and REGEX content. A MACRO without a name attribute marks the template as
     * old-style XML by clearing m_newXML, unless a callout attribute has locked new-style mode.
     */
    protected void renderXMLMacro(NodeList macroNodes){
        String name = null;

        traceLog("Render MACRO walk");
       
        //Parse all MACROs
        for(int index = 0;
            index < macroNodes.getLength();
            index = index + 1){

            name = macroNodes.item(index).getNodeName();
			
            if(name.compareTo("MACRO") == 0){
                String macroName = null;

                NamedNodeMap attributes;
                Node nameNode;
                NodeList children;

                attributes = macroNodes.item(index).getAttributes();
                nameNode = attributes.getNamedItem("name");
                if(nameNode != null){
                    macroName = nameNode.getNodeValue();
                } else {
                	// In old-style mode every named MACRO becomes a callout entry during
                	// rendering; the lock stops a later unnamed MACRO from switching back once
                	// callout attributes were seen.
                	if(!m_newXMLLock && m_newXML){
                        infoLog("renderXMLMacro: old XML detected");
                		m_newXML = false;
                	}
                }
                
                children = macroNodes.item(index).getChildNodes();
                 
                if(children.getLength() > 0){
                    if(macroName != null){
                        m_macroNodes.put(macroName, children);
                    }
                    renderXMLMacro(children);
                }
            } else if(name.compareTo("LOOKUP") == 0){
            	
                renderXMLLookup(macroNodes.item(index).getChildNodes());
                
            } else if(name.compareTo("REGEX") == 0){
                
                renderXMLRegex(macroNodes.item(index).getChildNodes());
                
            } else if(name.compareTo("ATOM") == 0){

                traceLog("Render ATOM walk");

                NodeList children = macroNodes.item(index).getChildNodes();

                if(children.getLength() > 0){
                NamedNodeMap attributes = macroNodes.item(index).
                    getAttributes();
                Node nameNode = attributes.getNamedItem("name");
                String atomName = null;
                    if(nameNode != null){
                        atomName = nameNode.getNodeValue();
                    }
                    if(atomName != null){
                        m_macroNodes.put(atomName, children);
                    }
                 
                }
            } else if(name.compareTo("TEXT") == 0){
                traceLog("Render TEXT walk");
            }
        }
    }

    /**
     * Rendering pass: concatenates the output of each child element in order. MACRO content is
     * rendered recursively, LOOKUP picks a table entry, REGEX rewrites rendered text, ATOM formats
     * an OID value and TEXT adds its quoted literal; other nodes, such as whitespace text between
     * elements, add nothing. Callout macros divert their output into m_calloutData instead of the
     * return value.
     */
    protected String renderXMLMacro(NodeList macroNodes, String[] oids)
    throws SNMPProblemException
    {
        String string = "";
        String name = null;
        String calloutMacroName = null;

        traceLog("Render MACRO");

        //Parse all MACROs
        for(int index = 0;
            index < macroNodes.getLength();
            index = index + 1){
            try {
                name = macroNodes.item(index).getNodeName();

                if(name.compareTo("MACRO") == 0){
                    String macroName = null;

                    NamedNodeMap attributes;
                    Node nameNode;
                    NodeList children;

                    attributes = macroNodes.item(index).getAttributes();

                    Node callout = attributes.getNamedItem("callout");

                    //see if we support callouts in this message
                    if(callout != null) {
                        // see if we have a flag
                        String calloutFlag = callout.getNodeValue();
                        // A callout attribute counts only when its value is "true" in any case;
                        // any other value disables it.
                        if(calloutFlag != null &&
                                (!calloutFlag.equalsIgnoreCase("true"))) {
                            callout = null;
                        }
                        // A callout attribute proves new-style XML: if the walk pass had switched
                        // to old style, the mode is forced back and locked so later unnamed macros
                        // cannot switch it again.
                        if(!m_newXML){
                            errorLog( "OSEM internal error: rule XML logic conflict");
                            m_newXML = true;
                            m_newXMLLock = true;
                        }
                    }

                    nameNode = attributes.getNamedItem("name");
                
                    if(nameNode != null){
                        macroName = nameNode.getNodeValue();
                        // The macro's output becomes a callout entry when it asks for one or, in
                        // old-style XML, whenever it has a name.
                        if(callout != null || m_newXML == false) {
                            calloutMacroName = macroName;
                        }
                    } 
                
                    children = macroNodes.item(index).getChildNodes();

                    //Found a leaf MACRO node that has no children, now have to
                    //find its parent that is a macro
                    if((children.getLength() == 0) && (macroName != null)){
                        // A named MACRO with no children is a reference; a name missing from the
                        // map leaves children null, which only logs an error.
                        children = (NodeList) m_macroNodes.get(macroName);
                    }
                    if(children != null) {
                        string = string.concat(renderXMLMacro(children, oids));
                    } else {
                        errorLog("Macro childen null " + macroName);
                    }
                } else if(name.compareTo("LOOKUP") == 0){
                    string = string.concat(renderXMLLookup(macroNodes.item(index).
                                                           getChildNodes(), oids));
                } else if(name.compareTo("REGEX") == 0){
                    //Retrieve string from macro as child of MACRO node
                    Node item = macroNodes.item(index).getChildNodes().item(0);
                    String t;
                    // The REGEX element's first child must be a text node holding the quoted
                    // expression; removing its first and last characters drops the quotes, then
                    // surrounding spaces are trimmed.
                    if(item != null && (t = item.getNodeValue()) != null){
                        //Strip leading and trailing double quotes
                        t = t.substring(1, t.length() - 1).trim();
                    
                        string = string.concat(renderXMLRegex(macroNodes.item(index).getChildNodes(),
                                                              oids, t));
                    } else {
                        errorLog("NO Regex found");
                    }
                    // New XML atom
                } else if(name.compareTo("ATOM") == 0){
                    //Retrieve string from macro as child of MACRO node
                    NodeList children = macroNodes.item(index).getChildNodes();
                
                    //Found a leaf MACRO node that has no children, now have to
                    //find its parent that is a macro, assuming  old XML
                    if(children.getLength() == 0){
                        NamedNodeMap attributes;
                        Node nameNode;
                        String macroName = null;
                    
                        attributes = macroNodes.item(index).getAttributes();
                        nameNode = attributes.getNamedItem("name");
                        if(nameNode != null){
                            macroName = nameNode.getNodeValue();
                        }
                        // A childless ATOM is a reference resolved by its name; both branches then
                        // render the resulting list.
                        if(macroName != null){
                            children = (NodeList) m_macroNodes.get(macroName);
                        }
                        string = string.concat(renderXMLAtom(children, oids));
                    } else {
                        string = string.concat(renderXMLAtom(children, oids));
                    }
                } else if(name.compareTo("TEXT") == 0){
                    traceLog("Render TEXT");
                    //Retrieve text from macro as child of MACRO node
                    Node item = macroNodes.item(index).getChildNodes().item(0);
                    String t;
                    // Only the first child of TEXT is used, with its first and last characters,
                    // the quotes, removed.
                    if(item != null && (t = item.getNodeValue()) != null){
                        //Strip leading and trailing double quotes
                        string = string.concat(t.substring(1, t.length() - 1));
                    }
                }
            } catch (SNMPProblemException e) {
                // A "noData" failure while a callout macro is pending drops all text gathered so
                // far in this list, leaves the callout entry unset and moves on to the next
                // sibling; any other failure, or noData with no callout pending, is rethrown with
                // the same message.
                if (-1 != e.toString().indexOf("noData") &&
                        calloutMacroName != null){

                    System.out.println("Ignoring callout macro " +
                                       calloutMacroName + " no SNMP data");
                    string = "";
                    continue;
                } else {
                    throw(new SNMPProblemException(e.getMessage()));
                }
            }
            
            // Catch errors in one macro and not contaminate the callout output strings
            if((calloutMacroName = validString(calloutMacroName)) != null) {
                if((string = validString(string)) != null){
                    System.out.println("Adding callout macro " +
                           calloutMacroName +
                           "=" +
                           string);
                    m_calloutData.put(calloutMacroName.trim(), string.trim());
                }
                string = "";
            }
        }
        

        return string;
    }

    /**
     * Parses a table entry returning the parts, the return value indicates the
     * number of characters consumed.
     */
    private static int parseEntry(ANumber low, ANumber high, String tblEntry)
    {
    	int rval = 0;
    	int i;
    	
        // "1.to.2 an entry" gives low "1", high "2" and 7; "5 up" gives low and high "5" and 2;
        // "5" alone gives 1; an empty entry gives 0, which numericKeyMatch treats as no match.
        if(-1 != (i = tblEntry.indexOf(".to.")))
        {
            low.m_s = tblEntry.substring(0, i);
            i += 4;
            int j;
            
            if(-1 != (j = tblEntry.indexOf(' ', i)))
            {
                high.m_s = tblEntry.substring(i, j);
                rval = j+1;
            }
            else
            {
            	high.m_s = tblEntry.substring(i);
            	rval = tblEntry.length();
            }
        }
        else if(-1 != (i = tblEntry.indexOf(' ')))
        {
        	high.m_s = low.m_s = tblEntry.substring(0, i);
        	rval = i+1;
        }
        else
        {
        	low.m_s = high.m_s = tblEntry;
        	rval = tblEntry.length();
        }
        
        return rval;
    }
    
    /**
     * Returns the prefix length from parseEntry when the key lies in the entry's range, else 0.
     * The key must parse and at least one bound must parse; all three are promoted to the widest
     * mode among them first. With "0x1.to.0xf an entry" and key "0xf" all are hex, 15 is neither
     * below 1 nor above 15, so the result is 11.
     */
    private static int numericKeyMatch(String tableEntry, String skey)
    {    	/**
         * Match to an explicit table entry (or a range of numeric values).
         */
    	int status = 0;
        int len = 0;

    	ANumber low = new ANumber();
    	ANumber high = new ANumber();
    	ANumber key = new ANumber();
    	int mode = ANumber.NUNDEFINED;
    	
        System.out.println("numericKeyMatch "+skey +" "+ tableEntry);

        key.m_s = skey;
        
        if(key.converts() && 0 != (len = parseEntry(low, high, tableEntry)))
        {
        	boolean lc, hc;
        	
	    	lc = low.converts();
	    	hc = high.converts();

	    	if(lc || hc)
	    	{
        		status = len;
	    		mode = low.m_mode;
	    			
	    		if(high.m_mode > mode)
	    			mode = high.m_mode;
	    			
	    		if(key.m_mode > mode)
	    			mode = key.m_mode;
	    		
		        low.promote(mode);
		        high.promote(mode);
	    		key.promote(mode);
	
	    		// For doubles the tolerance follows the bound with more decimal places and ignores
	    		// the key's own: bounds "1.5.to.2.25" give significance 2 and tolerance 0.005.
	    		if(mode == ANumber.NDOUBLE)
		    	{
		    		if(low.m_significance > high.m_significance)
		    			key.significant(low.m_significance);
		    		else
		    			key.significant(high.m_significance);
		    	}
	
		        if(key.lt(low) || key.gt(high))
		        	status = 0;
	    	}
        }
        System.out.println("numericKeyMatch "+skey +" "+ tableEntry +"-" +(status== 0?"nomatch":"match"));
        return status;
    }

    /**
     * Prefix match of the key against the start of the entry, where '?' on either side matches any
     * character; it returns the key length so the caller takes the entry text after it. Key "up"
     * against "up Link is up" returns 2, and the result " Link is up" keeps its leading space; key
     * "u" would match that entry too. An empty key or one longer than the entry gives 0.
     */
    private static int asciiKeyMatch(String tableEntry, String key, boolean insensitive)
    {
        /**
         * Match to an explicit table entry.
         */
    	
    	int status = key.length();
    	char[] catableEntry, cakey;
    	
        if(insensitive)
        {
            catableEntry = tableEntry.toLowerCase().toCharArray();
            cakey = key.toLowerCase().toCharArray();
        }
        else
        {
            catableEntry = tableEntry.toCharArray();
            cakey = key.toCharArray();
        }
        
        if(cakey.length == 0 || cakey.length > catableEntry.length)
        	status = 0;
        else
        {
            for(int i = 0; i<cakey.length; i++)
            {
                if(cakey[i] != catableEntry[i] && cakey[i] != '?' &&
                   catableEntry[i] != '?'){
                    status = 0;
                    break;
                }
            }
        }
        	
        return status;
    }
    
    /**
     * Chooses range matching for tables marked numeric="true" and text prefix matching otherwise;
     * both return the count of entry characters to skip, 0 meaning no match.
     */
    private static int keyMatch(String tableEntry, String key, boolean insensitive, boolean numeric)
    {
    	return numeric ? numericKeyMatch(tableEntry, key) : 
    	                 asciiKeyMatch(tableEntry, key, insensitive);
    }
    
    /**
     * Walk pass for a LOOKUP: records named MACRO, ATOM and TABLE node lists, resolves a childless
     * named TABLE from the map, then walks each TEXT entry of the last TABLE seen so names inside
     * entries are recorded. As in the MACRO walk, a nameless MACRO switches to old-style XML.
     */
    private void renderXMLLookup(NodeList macroNodes){
        String name = null;

        NodeList tableChildren = null;
        NodeList textChildren = null;
        String tableName = null;

        traceLog("Render LOOKUP walk");

        for(int index = 0;
            index < macroNodes.getLength();
            index = index + 1){

            name = macroNodes.item(index).getNodeName();
		
            if(name.compareTo("MACRO") == 0){
                NamedNodeMap attributes = macroNodes.item(index).
                    getAttributes();
                Node nameNode = attributes.getNamedItem("name");
                String macroName = null;
                if(nameNode != null){
                    macroName = nameNode.getNodeValue();
                } else {
                	if(!m_newXMLLock && m_newXML){
                        infoLog("renderXMLLookup: old XML detected");
                		m_newXML = false;
                	}
                }
				
                    
                NodeList children = macroNodes.item(index).getChildNodes();
                 
                if(children.getLength() > 0){
                    if(macroName != null){
                        m_macroNodes.put(macroName, children);
                    }
                    renderXMLMacro(children);
                }
            } else if(name.compareTo("ATOM") == 0){

                NamedNodeMap attributes = macroNodes.item(index).
                    getAttributes();
                Node nameNode = attributes.getNamedItem("name");
                String atomName = null;
                if(nameNode != null){
                    atomName = nameNode.getNodeValue();
                }
                    
                NodeList children = macroNodes.item(index).getChildNodes();

                if(children.getLength() > 0){
                    if(atomName != null){
                        m_macroNodes.put(atomName, children);
                    }
                 
                }

            } else if(name.compareTo("TABLE") ==  0){
                //Retrieve name of table
                NamedNodeMap attributes = macroNodes.item(index).getAttributes();
                Node nameNode = attributes.getNamedItem("name");

                if(nameNode != null){
                    tableName = nameNode.getNodeValue();
                }
                tableChildren = macroNodes.item(index).getChildNodes();

                // A TABLE with a name and entries defines a table; a named TABLE without entries
                // refers to one recorded earlier in the walk.
                if(tableName != null){
                    if(tableChildren.getLength() > 0){
                        traceLog("Adding table " + tableName);
                        m_macroNodes.put(tableName, tableChildren);
                    } else {
                        //new Table test ref name of table
                        tableChildren = (NodeList) m_macroNodes.get(tableName);
                    }
                }
            } else {
                errorLog("Lookup unexpected object " + name);
            }
        }
        //Found a leaf table node that has no children, now have to
        //find its parent that is a table
        if(tableChildren != null){
            traceLog("Render TABLE walk");
            for(int index = 0;
                index < tableChildren.getLength();
                index = index + 1){

                name = tableChildren.item(index).getNodeName();

                if(name.compareTo("TEXT") == 0){
                    traceLog("Render TEXT walk");
                    textChildren = tableChildren.item(index).getChildNodes();
                    if(textChildren != null){
                        renderXMLMacro(textChildren);
                    }
                } else {
                    errorLog("Unexpected Table object " + name);
                }
            }
        }
        return;
    }

    /**
     * Computes a key from the LOOKUP's MACRO or ATOM child (the last one wins), finds the TABLE,
     * and returns the text of the first TEXT entry that matches the trimmed key, followed by the
     * rendering of elements nested in that entry. Without a match the last "~~Default~~" entry
     * supplies the text. "~~TrapReject~~" as a result throws, and a "~~LocalOnly~~" prefix is
     * removed and sets m_localOnly.
     */
    private String renderXMLLookup(NodeList macroNodes, String[] oids)
    throws SNMPProblemException
    {
        String string = "";
        String dstring = string;
        String name = null;
        String key = null;
        NodeList tableChildren = null;
        NodeList textChildren = null;
        NodeList defaultChildren = null;
        boolean insensitive = false;
        boolean numeric = false;

        traceLog("Render LOOKUP");

        for(int index = 0;
            index < macroNodes.getLength();
            index = index + 1){

            name = macroNodes.item(index).getNodeName();
            if(name.compareTo("MACRO") == 0){
                //Retrieve name of macro

                key = macroNodes.item(index).getNodeValue();

                NodeList children = macroNodes.item(index).getChildNodes();

                //Found a leaf MACRO node that has no children, now have to
                //find its parent that is a macro
                if(children.getLength() == 0){
                    NamedNodeMap attributes;
                    Node nameNode;
                    String atomName = null;

                    attributes = macroNodes.item(index).getAttributes();
                    nameNode = attributes.getNamedItem("name");
                    if(nameNode != null){
                        atomName = nameNode.getNodeValue();
                    }
                    if(atomName != null){
                        children = (NodeList) m_macroNodes.get(atomName);
                    }
                }
                key = renderXMLMacro(children, oids);
                
            } else if(name.compareTo("ATOM") == 0){
                NodeList children = macroNodes.item(index).getChildNodes();

                //Found a leaf MACRO node that has no children, now have to
                //find its parent that is a macro
                if(children.getLength() == 0){
                    NamedNodeMap attributes;
                    Node nameNode;
                    String atomName = null;

                    attributes = macroNodes.item(index).getAttributes();
                    nameNode = attributes.getNamedItem("name");
                    if(nameNode != null){
                        atomName = nameNode.getNodeValue();
                    }
                    if(atomName != null){
                        children = (NodeList) m_macroNodes.get(atomName);
                    }
                } 
                key = renderXMLAtom(children, oids);

            } else if(name.compareTo("TABLE") ==  0){
                //Retrieve name of table
                tableChildren = macroNodes.item(index).getChildNodes();
                
                // Check for default case sensitive flag
                NamedNodeMap attributes = macroNodes.item(index).getAttributes();
                // case="false" makes text matching case-insensitive and numeric="true" switches to
                // range matching; flags from several TABLE children accumulate, since they are
                // only ever set to true.
                Node caseNode = attributes.getNamedItem("case");

                if(caseNode != null){
                    String v;
                    if((v = caseNode.getNodeValue()) != null &&
                       v.equalsIgnoreCase("false")){
                        insensitive = true;
                    }
                }

                Node numericNode = attributes.getNamedItem("numeric");

                if(numericNode != null){
                    String v;
                    if((v = numericNode.getNodeValue()) != null &&
                            v.equalsIgnoreCase("true")){
                        numeric = true;
                        System.out.println("Numeric table detected");
                    }
                }
                
                //Found a leaf TABLE node that has no children, now have to
                //find its parent that is a table
                if(tableChildren.getLength() == 0){

                    Node nameNode = attributes.getNamedItem("name");
                    String tableName = null;

                    if(nameNode != null){
                        tableName = nameNode.getNodeValue();
                    }
                    if(tableName != null){
                        //new Table test ref name of table
                        tableChildren = (NodeList) m_macroNodes.get(tableName);
                    }
                }
            } else {
                errorLog("Lookup unexpected object " + name);
            }
        }
        //Got table, now see if key matches any tables entries

        if(tableChildren != null && key != null){

            // Trimming lets a padded rendered key, such as a right-justified "  5", match the
            // entry "5 ...".
            key = key.trim();
            traceLog("Render TABLE");
            //Parse all TEXT
            for(int index = 0;
                index < tableChildren.getLength();
                index = index + 1){

                name = tableChildren.item(index).getNodeName();
     
                if(name.compareTo("TEXT") == 0){
                    traceLog("Render TEXT");
                    Node item;

                    item = tableChildren.item(index).getChildNodes().item(0);
                    if(item != null){
                        int len;
                        // Each entry's first text child holds the quoted entry, and its quotes are
                        // removed before matching; entries are tried in document order and the
                        // first match wins.
                        String tableEntry = item.getNodeValue();

                        //Strip leading and trailing double quotes
                        tableEntry = tableEntry.substring(1, tableEntry.length() - 1);

                        if((len = keyMatch(tableEntry, key, insensitive, numeric)) != 0){
                            //Got key match, now return remainder of string
                            string = tableEntry.substring(len);

                            textChildren = tableChildren.item(index).getChildNodes();
                            if(textChildren != null){
                                // The TEXT element's child list includes its own quoted text node,
                                // which renderXMLMacro ignores, and any nested elements, whose
                                // output is appended to the entry text.
                                string = string.concat(renderXMLMacro(textChildren, oids));
                            }
                            break;
                        } else if(tableEntry.startsWith("~~Default~~")){
                            //Remember the default entry in case no key matches
                            dstring = tableEntry.substring(11);
                            // "~~Default~~" is 11 characters; a later default entry replaces an
                            // earlier one, and it is used only when no entry matches.
                            defaultChildren = tableChildren.item(index).getChildNodes();
                        }
                    }		  
                } else {
                    errorLog("Unexpected Table object " + name);
                }
            }
        } else {
            errorLog("Internal error " + (key == null ? "key null" : "table empty"));
        }
        
        //No key match, see if there is a default
        if(string.length() == 0){
            // An empty result, whether from no match or from a matching entry with no text, falls
            // back to the default, which is "" when no default entry exists.
            string = defaultChildren == null ? dstring : dstring.concat(renderXMLMacro(defaultChildren, oids));
            traceLog("renderXMLLookup: using default " +
                               "key=" + key +
                               " default = " + string);
        }

        // The rejection propagates through renderXMLMacro and renderTrap, since its message lacks
        // "noData".
        if(string.equalsIgnoreCase("~~TrapReject~~")) {
            throw new SNMPProblemException("TrapRejected");
        }


        // "~~LocalOnly~~" is 13 characters; the flag is set on the renderer and the rest of the
        // text is used normally.
        if(string.startsWith("~~LocalOnly~~")) {
            string = string.substring(13);
            System.out.println("Rule Local Only detected");
            m_localOnly = true;
        }
        
        traceLog("Lookup Exit " + string);
        return string;
    }
	
    /**
     * True when no character is an ISO control character; an empty string counts as displayable.
     */
    private static boolean isDisplayString(String oidData){
        
        boolean rval = true;

        for(int i = 0; i< oidData.length(); i++){
            if(Character.isISOControl(oidData.charAt(i))){
                rval = false;
                break;
            }
        }

        return rval;
    }

    /**
     * Reads the ATOM's parts: ATOMI (input range), ATOMO (output format), ATOMD (default text) and
     * MIBOBJECT, whose name attribute is the OID and whose text is the quoted type name. A missing
     * part raises "noData". The OID's value comes from oids, is replaced by the default when empty
     * or the text "null", and is then converted and formatted by transformData.
     */
    private static String renderXMLAtom(NodeList atomNodes, String[] oids)
    throws SNMPProblemException
    {
        String string = "";
        String atomi = null;
        String atomo = null;
        String atomd = null;
        String mibObject = null;
        String dataType = null;
        String name = null;

        traceLog("Render ATOM");

        //Parse all of ATOMs attributes
        for(int index = 0; index < atomNodes.getLength(); index = index + 1){

            name = atomNodes.item(index).getNodeName();

            if(name.compareTo("ATOMI") == 0){
                Node item = atomNodes.item(index).getChildNodes().item(0);
                
                if(item != null){
                    atomi = item.getNodeValue();
                }
            } else if(name.compareTo("ATOMO") == 0){
                Node item = atomNodes.item(index).getChildNodes().item(0);
                if(item != null){
                    atomo = item.getNodeValue();
                }
            } else if(name.compareTo("ATOMD") == 0){
                Node item = atomNodes.item(index).getChildNodes().item(0);
                
                if(item != null){
                    atomd = item.getNodeValue();
                    // Quotes around the default are removed only when it starts with one.
                    if(atomd != null && atomd.charAt(0) == '\"'){
                        atomd = atomd.substring(1, atomd.length() - 1);
                    }
                }
            } else if(name.compareTo("MIBOBJECT") == 0){
                NamedNodeMap attributes = atomNodes.item(index).
                    getAttributes();
                Node mibObjectNode = attributes.getNamedItem("name");

                if(mibObjectNode != null){
                    mibObject = mibObjectNode.getNodeValue();
                }
                Node item = atomNodes.item(index).getChildNodes().item(0);
                if(item != null){
                    dataType = item.getNodeValue();
                }
            }
        }
        
        if(atomi == null || atomo == null || mibObject == null || dataType == null) {
            // The four parts are printed concatenated, so a missing one shows as "null".
            System.out.println("XMLRenderAtom: " + atomi + atomo + mibObject + dataType);
            throw new SNMPProblemException("noData");
        }
        
        //Now process ATOM attributes
        String oidData = findmibObject(mibObject, oids);
        // The type text is quoted in the XML, so its first and last characters are dropped. A
        // STRING value without control characters is then treated as DISPLAYSTRING, so it is
        // trimmed and, with the D flag, printed as ASCII instead of hex.
        int type = getDataType(dataType.substring(1, dataType.length() - 1));
                
        //Use default string is no data found
        if((oidData == null) || oidData.length() == 0 ||
           oidData.equals("null")) {
            // A STRING default may be written as hex digit pairs; see hexStringToBinary for when
            // it is converted.
            oidData = atomd;

            // provide support for hex in default string
            if(type == STRING && oidData != null)
                oidData = hexStringToBinary(oidData);
        }

        // Support display strings differently from strings
        if(type == STRING && oidData != null && isDisplayString(oidData))
            type = DISPLAYSTRING;
            
        if(oidData != null) {
            string = transformData(oidData,
                                   type,
                                   atomi,
                                   atomo);
        } else {
            System.out.println("Throwing noData exception");
            // Thread.dumpStack prints the current stack to standard error before the noData
            // exception is thrown.
            Thread.dumpStack();
            throw new SNMPProblemException("noData");
        }
        
        return string;
    }

    /**
     * Converts each pair of hex digits to one character: "0aff" gives two characters with codes 10
     * and 255, an odd trailing digit is dropped, and any pair that is not hex makes the whole
     * input come back unchanged. Text made only of hex letters, such as "cafe", is converted as
     * well.
     */
    private static String hexStringToBinary(String hexString) {

        String rval = null;
        int len = hexString.length() / 2;
        char[] rData = new char[len];
 
        try {
            //Convert hexString to binary string
            for(int i = 0; i< len; i++) {
                int index = i << 1;
                rData[i] =
                    (char) Integer.parseInt(hexString.substring(index, index + 2), 
                                            16);
            }
            rval = String.copyValueOf(rData);
        } catch (NumberFormatException e) {
            rval = hexString;
        }
        
        return rval;
    }

    /**
     * Returns the value text after '=' of the first oids entry whose OID fits mibObjectOid under
     * the same prefix rule as renderTrap, or null when none fits.
     */
    private static String findmibObject(String mibObjectOid, String[] oids) {
        //Found matching mibObject in oid list, get its data
        String val = null;
        int i;
        String indexDescription = null;
            
        if(-1 != (i = mibObjectOid.indexOf('='))) {
            indexDescription = mibObjectOid.substring(i+1);
            mibObjectOid = mibObjectOid.substring(0,i);
            i = mibObjectOid.lastIndexOf(".");
            mibObjectOid = mibObjectOid.substring(0,i);
        }

        String match = null;
            
        for(int index = 0; index < oids.length; index++) {
            // Split the oid entry into two parts, the OID and the value
            String entry = oids[index];

            if (entry == null)
                continue;
                    
            int delimiter = entry.indexOf('=');

            if (delimiter == -1)
                continue;

            match = entry.substring(0, delimiter);

            // See if this is what we are looking for
            if (!match.startsWith(mibObjectOid))
                continue;
                    
            if (!((mibObjectOid.length() + 1 < match.length())))
                ;
            else {
                char c = match.charAt(mibObjectOid.length());
                if ( c != '.')
                    continue;
            }
            
            val = entry.substring(delimiter+1);
            break;
        }

        if(val != null) {
            // see if we have an index description
            if(indexDescription != null) {

                // Skips the prefix and its '.', then drops the first component that follows.
                String indexs = match.substring(mibObjectOid.length()+1);

                i = indexs.indexOf('.');

                if(i != -1) {
                    indexs = indexs.substring(i+1);

                } else {
                    SystemLog.error("Unexpected no index data key=" +
                                    mibObjectOid +
                                    " value=" +
                                    match);
                    return val;
                }
                
                String[] octets = indexs.split("\\.");
                String[] indexDef = indexDescription.split(":");

                if(indexDef.length != 2) {
                    SystemLog.error("Unexpected Index description=" +
                                    indexDescription);
                } else {
                    // A non-numeric description or a position past the available components raises
                    // an exception that is caught and logged, leaving val as the raw value; with
                    // first greater than last the loop runs past the end and ends the same way.
                    try {
                        int firstOctet = Integer.parseInt(indexDef[0]);
                        int lastOctet = Integer.parseInt(indexDef[1]);
                    
                        StringBuffer sb = new StringBuffer();

                        for(;;) {
                            sb.append(octets[firstOctet]);
                        
                            if(firstOctet == lastOctet) {
                                val = sb.toString();
                                System.out.println(
                                 "findMibObject returning index value " +
                                 val);
                                break;
                            }
                            sb.append(".");
                            firstOctet++;
                        }
                    } catch (Exception e) {
                        SystemLog.error("Unexpected Index description=" +
                                        indexDescription);
                    }
                }
            }
        }
        else
            System.out.println("findMibObject " + mibObjectOid + " failed");

        return val;
    }
    /**
     * Finds the fourth comma in the still-quoted atomo and reports whether a 'D' follows it, the
     * same field transformOutput reads as the default flag; with fewer than four commas the result
     * is false.
     */
    private static boolean getDefaultStatus(String atomo) {
        boolean status = false;

        // Find forth comma
        int workingIndex = 0;
        int defaultArgument = 4;
        
        // Each pass moves past one comma; defaultArgument reaches 0 only when four were found,
        // leaving workingIndex on the character after the fourth.
        while(defaultArgument != 0){
            if(-1 == (workingIndex = atomo.indexOf(',', workingIndex))){
                break;
            }
            defaultArgument--;
            workingIndex++;
        }

        // See if it is a Default flag
        if(defaultArgument == 0){
            if(workingIndex != -1){
                if(atomo.charAt(workingIndex) == 'D'){
                    status = true;
                }
            }
        }
        
        return status;
    }
    
    /**
     * Chains the input and output stages; the D flag in atomo is read here to widen the input
     * range and again in transformOutput to pick the output form.
     */
    private static String transformData(String oidData,
                                        int type,
                                        String atomi,
                                        String atomo)
    {
        String rval = null;
        
        // 1) find default flag
        boolean defaultInput = getDefaultStatus(atomo);

        // 2) normalize the data and transform to data field 
        byte[] data = transformInput(oidData,
                                     type, 
                                     atomi,
                                     defaultInput);

        // 3) transform the data field to the output
        rval = transformOutput(data,
                               type,
                               atomo);

        return rval;
    }

    /**
     * Parses atomi, quotes stripped, as five comma-separated fields: '~' or empty for complement,
     * first octet, first bit, last octet and last bit, with empty fields staying 0; ",0,0,1,7"
     * selects octets 0 to 1, all bits. The value is converted to bytes by type, the octet range
     * cut out (reversed when first > last), optionally complemented, then trimmed to the bit
     * range.
     */
    private static byte[] transformInput(String oidData, int type, String atomi,
        											    boolean defaultInput)
    {
        boolean complement = false;

        int firstOctet = 0;
        int firstBit = 0;

        int lastOctet = 0;
        int lastBit = 0;

        byte[] data = new byte[0];
                
        //Parse the atomi attribute
        atomi = atomi.substring(1, atomi.length() - 1);
        StringTokenizer tok = new StringTokenizer(atomi, ",", true);
                 
        String t = tok.nextToken();

        // The comma after '~' is consumed here; without '~' the token just read was the comma of
        // the empty complement field.
        if(t.charAt(0) == '~'){
            complement = true;
            tok.nextToken();
        }
        t = tok.nextToken();
        if(t.charAt(0) != ','){
            firstOctet = Integer.parseInt(t);
            tok.nextToken();
        }
        t = tok.nextToken();
        if(t.charAt(0) != ','){
        firstBit = Integer.parseInt(t);
        tok.nextToken();
        }
        t = tok.nextToken();
        if(t.charAt(0) != ','){
            lastOctet = Integer.parseInt(t);
            tok.nextToken();
        }
        t = tok.nextToken();
        if(t.charAt(0) != ','){
            lastBit = Integer.parseInt(t);
        }

        //Process the defaultArg of the atomi attribute
        if(defaultInput){
            // With the D flag the whole value is taken: strings and opaque data get a reversed
            // range so transformOutput, which prints from the last byte, shows them in their
            // original order, while numbers keep low-to-high order.
            if(type == OPAQUE || type == STRING) {
               firstOctet = 9999;
	           lastOctet =  0;
	       } else {
		       firstOctet = 0;
		       lastOctet = 9999;
	       }
           firstBit = 0;
           lastBit = 7;
        }

        //Perform appropriate transform in data type
        transformLog("TranformInput oidData: " +
        					    getString(oidData.getBytes()));

        switch (type){
            case OPAQUE:
                //Change hex string oid oid data to binary
                data = opaqueToBinary(oidData);
                break;
            case STRING:
                // getBytes uses the platform default charset.
                data = oidData.getBytes();
                break;
            case DISPLAYSTRING:
                data = oidData.trim().getBytes();
                break;
            case INTEGER:
            case COUNTER:
            case GAUGE:
            case TIMETICKS:
                // Numbers become little-endian, octet 0 being the least significant byte, so
                // ",0,0,0,7" selects the low byte.
                data = longToBytes(Long.parseLong(oidData), 4);
                break;
            case INTEGER64:
                data = longToBytes(Long.parseLong(oidData), 8);
                break;
            case IPADDRESS:
                data = dotToBytes(oidData);
                break;
            case IDENTIFIER:
                int firstIndex = 0; 
                int lastIndex = -1;

                //Parse the oid string for individual octet
                for(int i = 0; i <= firstOctet; i++) {
                    firstIndex = lastIndex + 1;
                    if(-1 == (lastIndex = oidData.indexOf('.', firstIndex)))
                        break;
                }

                firstBit = 0;
                lastBit = 7;
                firstOctet = firstIndex;
                if(lastIndex > 0) {
                    lastOctet = lastIndex;
                } else {
                    lastOctet = oidData.length();
                }
                data = longToBytes(Long.parseLong(oidData.substring(firstOctet, lastOctet)), 4);
                firstOctet = 0;
                lastOctet = 3;
                break;
        }

        transformLog("TranformInput data transform: " +
                                   getString(data));
        
        //Select the octet range, reversing it when given high to low
        if(firstOctet > lastOctet){
            // getSubdata clamps the upper index, so 9999 reaches the end of the data.
            data = getSubdata(data, lastOctet, firstOctet);
            revOctets(data, data.length - 1);
        } else {
            data = getSubdata(data, firstOctet, lastOctet);
        }

        // Complement applies after the octet cut and before the bit cut.
        if(complement){
            data = complementData(data);
        }

        data = getBitSubField(data, firstBit, lastBit);
        
        transformLog("TranformInput data out: " +
                                   getString(data));
        return data;
    }
  
    /**
     * Maps the type name case-insensitively after dispatching on its first letter; "Integer32"
     * maps like "INTEGER", and "OCTET STRING" and "OID" map like "STRING". An empty name fails at
     * charAt(0).
     */
    private static int getDataType(String dataType)
    {
        int status = 255;

        switch (dataType.charAt(0)) {
            case 'C':
            case 'c':
                if(dataType.compareToIgnoreCase("Counter") == 0){
                    status = COUNTER;
                }
                break;
            case 'D':
            case 'd':
                if(dataType.compareToIgnoreCase("DisplayString") == 0){
                    status = DISPLAYSTRING;
                }
                break;
            case 'G':
            case 'g':
                if(dataType.compareToIgnoreCase("Gauge") == 0){
                    status = GAUGE;
                }
                break;
            case 'I':
            case 'i':
                if(dataType.compareToIgnoreCase("INTEGER") == 0){
                    status = INTEGER;
                } else if(dataType.compareToIgnoreCase("Integer32") == 0){
                    status = INTEGER;
                } else if(dataType.compareToIgnoreCase("Integer64") == 0){
                    status = INTEGER64;
                } else if(dataType.compareToIgnoreCase("IpAddress") == 0){
                    status = IPADDRESS;
                } else if(dataType.compareToIgnoreCase("IDENTIFIER") == 0){
                    status = IDENTIFIER;
                }
                break;
            case 'O':
            case 'o':
                if(dataType.compareToIgnoreCase("Opaque") == 0){
                    status = OPAQUE;
                } else if(dataType.compareToIgnoreCase("OCTET STRING") == 0){
                    status = STRING;
                } else if(dataType.compareToIgnoreCase("OID") == 0){
                    status = STRING;
                }
                break;
            case 'S':
            case 's':
                if(dataType.compareToIgnoreCase("STRING") == 0){
                    status = STRING;
                }
                break;
            case 'T':
            case 't':
                if(dataType.compareToIgnoreCase("TimeTicks") == 0){
                    status = TIMETICKS;
                }
                break;
        }

        return status;
    }

    /**
     * Flips every bit in place and returns the same array, so the caller's array changes too.
     */
    private static byte[] complementData(byte[] data)
    {
        //Complement data pattern
        int len = data.length;
        
        for(int i = 0; i < len; i++){
            data[i] ^= 0xffffffff;
        }
        return data;
    }

    /**
     * Copies bytes first..last inclusive into a new array; last is clamped to the end, and a range
     * ending before it starts gives an empty array. With 4 bytes, 1..9999 gives bytes 1 to 3.
     */
    private static byte[] getSubdata(byte[] datain, int first, int last)
    {

        if(last >= datain.length){
            last = datain.length - 1;
        }
        int len = (last - first) + 1;
        if(len < 0){
            len = 0;
        }
        byte[] data = new byte[len];
        // System.arraycopy args (srcArray, srcOffset, destArray, destOffset, length)
        if(len > 0){
        System.arraycopy(datain, first, data, 0, len);
        }
        return data;
    }

    /**
     * Reverses data[0..l] in place; l = length-1 reverses the whole array.
     */
    private static byte[] revOctets(byte[] data, int l)
    {
        //Reverses order of bytes in a little endian array
        int f = 0;
        byte t;
        
        while(f < l){
            t = data[f];
            data[f++] = data[l];
            data[l--] = t;
        }
        return data;
    }

    /**
     * Keeps bits bi1 through bi2 of a multi-byte value, bi1 counted in the first byte and bi2 in
     * the last, by shifting the whole little-endian array right by bi1 and masking the top byte.
     * One byte 0xB4 (10110100) with bits 2..5 gives 1101, i.e. 0x0D. When bi2 < bi1 the shifted
     * field fits in one byte fewer. Bit numbers must be 0..7 to index the masks.
     */
    private static byte[] getBitSubField(byte[] data, int bi1, int bi2)
    {

        // fmask[n] keeps bits n..7, fcmask[n] keeps bits 0..n-1, and lmask[n] keeps bits 0..n.
        final byte[] fmask = {
            (byte) 0xff, (byte) 0xfe, (byte) 0xfc, (byte) 0xf8, (byte) 0xf0,
            (byte) 0xe0, (byte) 0xc0, (byte) 0x80
        };

        final byte[] fcmask = {
            0, 1, 3, 7, 15, 31, 63, (byte) 0x7f
        };
                
        final byte[] lmask = {
            1, 3, 7, 15, 31, 63, (byte) 0x7f, (byte) 0xff
        };
        
        byte[] oData;
        int len = data.length;
        int wlen = len - 1;
        oData = data;
        
        if(len != 0) {
            int bci1;
        	
            if(bi1 != 0) {
            	
                bi2 = bi2 - bi1;
                if(bi2 < 0){
	                len--;
	                bi2 += 8;
                }
                
                oData = new byte[len];
                bci1 = 8 - bi1;

                int i;
                for(i = 0; i<wlen; i++){
                    // Each output byte takes the high bits of data[i] shifted down and the low bi1
                    // bits of data[i+1] shifted up into the vacated top.
                    oData[i] = (byte) (((data[i] & fmask[bi1] & 0xff) >> bi1) |
                                            ((data[i + 1] & fcmask[bi1])
                                             << bci1));
                }
                if(wlen != len) //in 5 bit case, wlen = 1, len = 2
                    oData[i] = (byte) (((data[i] & fmask[bi1]) >> bi1));
            }
            // Keeps only the low bi2+1 bits of the top byte, bi2 having been made relative to the
            // shift; this also clears any high bits the last shift brought in, since the field is
            // at most 8-bi1 bits wide.
            oData[len - 1] &= lmask[bi2];
        }

        return oData;
    }

    /**
     * Reads space-separated hex bytes, assuming three characters per byte (two digits and a
     * space): "0A FF 10 " gives 3 bytes, while "0A FF 10" without the trailing space gives 8/3 =
     * 2. Bytes stay in text order.
     */
    private static byte[] opaqueToBinary(String oidData)
    {
        StringTokenizer tok;
		int len = oidData.length()/3;

        byte[] data = new byte[len];
		tok = new StringTokenizer(oidData, " ");
 
        for(int i = 0; i< len; i++){
            data[i] 
                = (byte) Integer.parseInt(tok.nextToken(), 16);
        }
        return data;
    }
        
    /**
     * Writes the low width bytes little-endian: 258 with width 4 gives 02 01 00 00. A negative
     * value never shifts down to 0, so its remaining bytes are 0xff and -1 gives all 0xff; bits
     * above width are dropped.
     */
    private static byte[] longToBytes(long datain, int width)
    {
        byte[] data = new byte[width];

        for(int i = 0; i < width; i++){
            if(datain != 0){
                data[i] = (byte) (datain & 0xff);
                datain = datain >> 8;
            } else {
                data[i] = 0;
            }
        }
        return data;
    }

    private static byte[] dotToBytes(String oidData)
    {
        //Parse the oid string as IPAddress
        int i = -1;
        int len = 1;

        do {
            i = oidData.indexOf('.', i + 1);
            len++;
        } while(i != -1);

        len--;
        byte[] data = new byte[len];
        
        StringTokenizer tok = new StringTokenizer(oidData, ".");
 
        for(i = 0; i < len; i++){
            data[i]
                = (byte) Integer.parseInt(tok.nextToken(), 10);
        }
        return data;
    }

    /**
     * Parses atomo, quotes stripped, as comma-separated fields: width, 'Z' for zero fill, 'L' for
     * left justify, the form letter (A, B, D, O or X), 'D' for default and 'A' for auto; an empty
     * field is just its comma. Forms other than A print the most significant byte, the last one,
     * first. Unless D or A is set the text is padded to the width, becomes '*' when too long, or
     * empty when the width is 0.
     */
    private static String transformOutput(byte[] data, int type, String atomo)
    {
        String rval = null;

        boolean leftJustify = false;
        boolean aDefault = false;
        boolean aauto = false;
        boolean zeroFill = false;
        boolean signed = true;
        boolean suppressZero = true;
                
        int fieldWidth = 0;
        String fieldForm;
                
        byte[] nData;
                
        int len = data.length;
                
        //Parse the atomo string
        atomo = atomo.substring(1, atomo.length() - 1);
        StringTokenizer tok = new StringTokenizer(atomo, ",", true);
                 
        String t = tok.nextToken();

        if(t.charAt(0) != ','){
            if(Character.isDigit(t.charAt(0))){
                fieldWidth = Integer.parseInt(t);
            } else {
                fieldWidth = 0;
            }
            tok.nextToken();
        }
        // Each flag is recognised only as the exact one-letter token, after which its trailing
        // comma is consumed; for an empty field the comma itself is the token read.
        if(tok.nextToken().compareTo("Z") == 0){
            zeroFill = true;
            tok.nextToken();
        }
        if(tok.nextToken().compareTo("L") == 0){
            leftJustify = true;
            tok.nextToken();
        }
        fieldForm = tok.nextToken();
        tok.nextToken();
        if(tok.nextToken().compareTo("D") == 0){
            aDefault = true;
            tok.nextToken();
        }
        if(tok.nextToken().compareTo("A") == 0){
            aauto = true;
        }

        // Only INTEGER and INTEGER64 are read as two's complement; counters, gauges and time ticks
        // print unsigned.
        if(type == INTEGER || type == INTEGER64) {
            signed = true;
        } else {
            signed = false;
        }
                
        //process auto argument
        if(aDefault){
            // With the D flag the form follows the type; strings and opaque data keep their
            // leading zeros in hex so every byte shows as two digits, and STRING keeps them even
            // without D.
            switch (type) {
                case OPAQUE:
                case STRING:
                    fieldForm = "X";
                    suppressZero = false;
                    break;
                case DISPLAYSTRING:
                    fieldForm = "A";
                    break;
                case INTEGER:
                case INTEGER64:
                case COUNTER:
                case GAUGE:
                case TIMETICKS:
                    fieldForm = "D";
                    break;
                case IPADDRESS:
                case IDENTIFIER:
                    fieldForm = "X";
                    break;
            }
        } else {
            if(type == STRING ){
                suppressZero = false;
            }
        }

        //change data to the determined field form
        nData = new byte[0];

        // Empty data yields no characters; with a width set, the output is then all fill
        // characters.
        if(len != 0){
            switch (fieldForm.charAt(0)){
                case 'A':
                    //Returns ascii binary
                    nData = new byte[len];

                    for(int i = 0; i<len; i++){
                        // A signed byte above 0x7f is negative, so the < 0x20 test also turns
                        // bytes 0x80..0xff into '.'; whitespace such as tab and newline is kept.
                        if(!Character.isWhitespace((char)data[i]) && (data[i] < 0x20 || data[i] > 0x7e))  {
                            nData[i] = (byte) '.';
                        } else {
                            nData[i] = data[i];
                        }
                    }
                    break;
                case 'B':
                    // Binary: eight characters per byte from the last byte down, leading zeros
                    // removed, so one byte 0x05 gives "101".
                    nData = new byte[len << 3];

                    int j = 0;
                    byte d;

                    for(int i = len - 1; i >= 0; i--){
                        d = data[i];
                        for(int m = 0x80; m != 0; m = m >> 1){
                            nData[j++] = ( d & m) != 0 ? (byte) '1': (byte) '0';
                        }
                    }
                    nData = stripLeadingZero(nData);
                    break;
                case 'D':
                    nData = decimal(data, signed);
                    len = nData.length;
                    // Zero fill for decimals always pads on the left, after any sign.
                    if(zeroFill){
                        leftJustify = false;
                    }
                    break;
                case 'O':
                    // Octal reads the bytes from the most significant end through a 16-bit window,
                    // emitting the top three bits each step; emptybits (8 - len % 3) pads the
                    // value to a multiple of 3 bits. One byte 0x08 starts the window at 0x400,
                    // gives digits 0, 1, 0 and prints "10".
                    int emptybits, work, i;
                    byte[] tData = new byte[len << 2];

                    j = 0;
                    i = len - 1;
                    emptybits = (8 - len-- % 3);
                    work = (data[i--] & 0xff) << emptybits;

                    do {
                        if(len != 0 && emptybits > 7){
                            work |= (data[i--] & 0xff) << (emptybits -= 8);
                            len--;
                        }
                        tData[j++] = (byte) ((work & 0xe000) >> 13 | '0');
                        emptybits += 3;
                        work = work << 3;
                    } while(len != 0 || emptybits < 16);

                    nData = new byte[j];
                    System.arraycopy(tData, 0, nData, 0, j);
                    nData = stripLeadingZero(nData);	    
                    break;
                case 'X':
                    final byte[] hex = {
                            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                            'A', 'B', 'C', 'D', 'E', 'F'
                    };

                    nData = new byte[len << 1];
                    j = 0;

                    // Hex: two digits per byte from the last byte down; 258 stored as 02 01 00 00
                    // gives "00000102", or "102" when leading zeros are suppressed.
                    for(i = len - 1; i >= 0; i--){
                        nData[j++] = hex[(data[i] & 0xf0) >> 4];
                        nData[j++] = hex[data[i] & 0x0f];
                    }
                    if(suppressZero){
                        nData = stripLeadingZero(nData);
                    }
                    break;
            }
        }
        //Process field form argument
        if(!aDefault &&  ! aauto){
                     
            // Reached only without the D and A flags; with either one the converted text is kept
            // as is.
            len = nData.length;
            //setup the fillers
            if(fieldWidth != 0){
                byte fillchar;
                byte[] tData = new byte[fieldWidth];
                int i;
                int fillWidth;

                if((fillWidth = fieldWidth - len) > 0){
                    fillchar = zeroFill ? (byte) '0' : (byte) ' ';
                    if(!leftJustify){
                        // A negative zero-filled number keeps its sign first: "-12" in width 5
                        // becomes "-0012".
                        if(signed && zeroFill && nData[0] == '-'){
                            tData[0] = '-';
                            for(i = 1; i <= fillWidth; i++){
                                tData[i] = fillchar;
                            }
                            //Copy first byte from data since it is a '-'
                            System.arraycopy(nData, 1, tData, i, len - 1);
                        } else {
                            for(i = 0; i < fillWidth; i++){
                                tData[i] = fillchar;
                            }
                            System.arraycopy(nData, 0, tData, i, len);
                        }
                    } else {
                        System.arraycopy(nData, 0, tData, 0, len);
                        for(int index = len; index < fieldWidth; index++){
                            tData[index] = fillchar;
                        }
                    }
                    nData = tData;
                } else if(fillWidth < 0){
                    // Text wider than the field becomes width '*' characters: "12345" in width 3
                    // gives "***".
                    for(int index = 0; index < fieldWidth; index++){
                        tData[index] = (byte) '*';
                    }
                    nData = tData;
                }
            } else {
                nData = new byte[0];
            }
        }
        char[] rData = new char[nData.length];

        for(int i = 0; i < nData.length; i++){
            rData[i] = (char) nData[i];
        }
        rval = String.copyValueOf(rData);
        traceLog("TransformOutput data out: " + rval);
        return rval;
    }       

    /**
     * Adds one to a little-endian number in place, carrying upward and stopping once no carry
     * remains: {0xff, 0x00} becomes {0x00, 0x01}. A carry out of the top byte returns a new array
     * one byte longer, holding the already-updated bytes with the carry on top.
     */
    private static byte[] incData(byte[] datain)
    {
        int len = datain.length;
        byte[] dataout = datain;
        int work = 1;
        
        for(int i = 0; i < len; i++){
            work += datain[i] & 0xff;
            dataout[i] = (byte) (work & 0xff);
            work = work >> 8;
            if(work == 0) {
                break;
            }
        }
        if(work != 0) {
            dataout = new byte[len + 1];
            System.arraycopy(datain, 0, dataout, 0, len);
            dataout[len] = (byte) work;
        }
        return dataout;
    }

    /**
     * Drops leading '0' characters but always keeps the last character, so "000" gives "0" and
     * "0102" gives "102".
     */
    private static byte[] stripLeadingZero(byte[] datain)
    {
        int i;
        int len = datain.length;
        byte[] nData = datain;

        for(i = 0; (i < (len - 1)) && (datain[i] == '0'); i++) {
        }

        if(i > 0){
            int j = 0;
            
            nData = new byte[len - i];
            while(i < len){
                nData[j++] = datain[i++];
            }
        }
        return nData;
    }

    /**
     * Converts a little-endian number to decimal text by repeated long division by 10 from the top
     * byte down, collecting remainders least significant first. A signed value with its top bit
     * set is negated by complement plus one and gets a '-'. {0x2c, 0x01} (300) yields remainders
     * 0, 0, 3 and prints "300"; {0xff,0xff,0xff,0xff} signed prints "-1"; all zeros print "0". The
     * division rewrites datain in place, so the input array is consumed.
     */
    private static byte[] decimal(byte[] datain, boolean signed)
    {
        int len = datain.length;
        int i = len - 1;
        int work;
        int j = 0;
        // Four output characters per input byte is more than enough, since each byte adds at most
        // three decimal digits.
        byte[] tdata = new byte[len << 2];
        
        if(signed && ((datain[i] & 0x80) != 0)) {
            datain = complementData(datain);
            datain = incData(datain);
        } else {
        	signed = false;
        }
 
        while(i >= 0 && datain[i] == 0){
            i--;
        }
 
        len = i + 1;
 
        if(len != 0){
            while(len > 0){
                i = len - 1;
                work = datain[i] & 0xff;
                // A top byte below 10 gives no quotient digit on its own, so it becomes the
                // starting remainder of this division and the number shrinks by one byte.
                if(work < 10){
                    //Top byte is below ten, carry it into the next division
                    len = i;
                    datain[i--] = 0;
                } else {
                    work = 0;
                }

                while(i >= 0){
                    work = (work << 8) | (datain[i] & 0xff);
                    datain[i--] = (byte) (work / 10);
                    work %= 10;
                }
                tdata[j++] = (byte) (work + '0');
            }
        } else {
            tdata[j++] = '0';
        }

        // Digits were produced lowest first, so they are reversed into reading order.
        tdata = revOctets(tdata, j - 1);
 
        byte[] dataout;
        int dIndex;

        if(signed == true) {
            dataout = new byte[j + 1];
            dataout[0] = '-';
            dIndex = 1;
        } else {
            dataout = new byte[j];
            dIndex = 0;
        }

        System.arraycopy(tdata, 0, dataout, dIndex, j);

        return dataout;
    }

    /**
     * Hex dump for the transform logs, last byte first, two digits per byte.
     */
    private static String getString(byte[] data){
        final char[] hexdata = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
        };
                
        int len = data.length << 1;
        char[] cdata = new char[len];
        int dIndex = 0;
                
        for(int i = data.length - 1; i >= 0; i--){
            cdata[dIndex++] = hexdata[(data[i] >> 4) & 0x0f];
            cdata[dIndex++] = hexdata[data[i] & 0x0f];
        }
        return String.copyValueOf(cdata);
    }

    /**
     * Tries up to three times to read the properties file, creating a fresh Properties each time;
     * success ends the loop. Failure leaves m_snmpMsg null, logs only the last error and returns
     * false. Close errors, including those for a stream that never opened, are ignored.
     */
    private boolean loadMessageFile(String file)
    {
        int retry = 3;
        FileInputStream in = null;
        Exception error = null;
        
        traceLog("Loading " + file);
        
        while(retry-- > 0) {
            try {
                error = null;
                in = new FileInputStream(file);
                m_snmpMsg = new Properties();
                m_snmpMsg.load(in);
                retry = 0;
            } catch (Exception e) {
                error = e;
                m_snmpMsg = null;
            } finally {
                try {
                    in.close();
                    in = null;
                }
                catch(Exception e){}
            }
        }
        
        if(error != null) {
            exceptionLog(error);
            return false;
        }

        return true;
    }

        /**
         * Renderers keyed by enterprise code, guarded by the class lock in getRenderer and
         * purgeRenderers.
         */
        private static Hashtable m_renderers = new Hashtable();
    /**
     * Name/text pairs filled by callout macros; renderTrapCalloutData clears it and hands out this
     * same object.
     */
    private Hashtable m_calloutData = new Hashtable(); // Callout data for this class
	
	
        private String m_enterprise = null;
	private Properties m_snmpMsg = null;
        /**
         * Keys are MACRO, ATOM and TABLE names, values their child NodeLists; all three kinds
         * share one namespace, so a later element with the same name replaces the earlier entry.
         */
        private Hashtable m_macroNodes = new Hashtable(); // XML macro rendering data
        private String m_renderXMLString = ""; // current string being rendered
        /**
         * Only a callout attribute sets it back to true, so the detected style carries over
         * between templates rendered by the same renderer.
         */
        private boolean m_newXML = true; // set to false on parsing of old XML
	private boolean m_newXMLLock = false; // set to true when a callout attribute forces new XML
        /**
         * Self-check of numericKeyMatch printed to standard output: hex keys at both ends of
         * 0x1..0xf match, and for bounds 1..2 the keys .5 and 2.4999 match while .4999 and 2.5 do
         * not, showing the half-unit rounding at both ends.
         */
        public static void main(String [] args){
        
    	if(numericKeyMatch("0x1.to.0xf an entry", "0x1") != 0 &&
   		   numericKeyMatch("0x1.to.0xf an entry", "0xf") != 0)
   		System.out.println("pass inside");
   
    	if(numericKeyMatch("1.to.2 an entry", ".4999") == 0 &&
   		   numericKeyMatch("1.to.2 an entry", "2.5") == 0)
   		System.out.println("pass outside");
   
    	if(numericKeyMatch("1.to.2 an entry", ".5") != 0 &&
   		   numericKeyMatch("1.to.2 an entry", "2.4999") != 0)
   		System.out.println("pass inside");
   
    	if(numericKeyMatch("1.to.2 an entry", ".4999") == 0 &&
   		   numericKeyMatch("1.to.2 an entry", "2.5") == 0)
   		System.out.println("pass outside");
         }
}
