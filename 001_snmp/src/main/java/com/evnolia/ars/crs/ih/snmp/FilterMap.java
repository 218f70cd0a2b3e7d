/*
 * Loads SNMP trap filter definitions from every filtermap.*.xml file in EnvironmentInfo.root into
 * a table keyed by trigger string, and answers per-trigger lookups for action, data, severity,
 * vendor, enumeration tables and the OID lists to fetch. It also detects repeated trap events:
 * isDuplicateEvent sorts a trap's varbinds, blanks or shortens the noisy ones, and keeps marker
 * files under m_eventDirectory, per source address and trigger, named by a CRC32 of the result and
 * holding the varbind data for an exact comparison. Each marker's last-modified time is set to the
 * event time, and bsExpired decides from its age whether it still suppresses repeats. The
 * constructor loads the noisy OID lists, then the filter maps, then starts one static background
 * thread that deletes expired markers about once a minute and exits once inbound and outbound
 * processing stop. Marker checks and the cleanup sweep both lock the same FilterMap instance, so
 * they do not overlap.
 */
package com.evnolia.ars.crs.ih.snmp;

import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.Util;
import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.logging.SystemLog;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *
 * This class loads and represents configuration from the
 * filtermap xml files.  It also has routines that handle the
 * duplicate event marker files.
 *
 */
public class FilterMap extends SNMPBase
{

    /**
     * Accepts names that begin with the given prefix followed by a dot, so for the CRC prefix
     * "123" it matches markers "123.0" and "123.7" but not "1234.0".
     */
    private class fnameFilter implements FilenameFilter
    {
        private String m_name;
        public fnameFilter(String name)
        {
            m_name = name + ".";
        }
        public boolean accept(File dir, String name)
        {
            return (name.startsWith(m_name));
        } //accept
    } //FilenameFilter

    /**
     * Periodically deletes expired event marker files.
     */
    private class BScleanup extends Thread
    {
        public BScleanup()
        {
            setName("BScleanup");
        }
        /**
         * Each pass stamps m_currentDate, refreshes s_HPSIMPresent from the HPSIM endpoint's
         * connection state and sweeps the event directory, then waits 59 one-second steps,
         * checking before each step for an interrupt or for isRunning turning false.
         */
        public void run()
        {
            File eventDir = new File(m_eventDirectory);
            boolean run = true;

            while (run) {
                m_currentDate = new Date();
                s_HPSIMPresent = (CRSmain.s_hpsimEndpoint != null)
                                  && CRSmain.s_hpsimEndpoint.isConnected();
                deleteStaleFiles(eventDir);
                try {
                    for (int i = 1; i < 60; i++) {
                        // Sleeping while holding the cleanup monitor means the constructor's
                        // synchronized interrupt of an older thread waits for a one-second step to
                        // end; the flag it sets is then seen by Thread.interrupted on the next
                        // step.
                        synchronized (cleanup) {
                            if (Thread.interrupted() || !isRunning()) {
                                infoLog("BS cleanup exiting");
                                run = false;
                                break;
                            }
                            sleep(1000);
                        }
                    }
                } catch (InterruptedException ee) {
                    // An interrupt during sleep ends the thread at once, without another sweep.
                    break;
                }
            }
        }

        /**
         * Delete stale files
         */
        private int deleteStaleFiles(File root)
        {
            // count starts at the number of entries and drops by one per delete, so a return of 0
            // tells the caller that nothing in this directory was kept and the directory itself
            // can go.
            int count = 0;

            // The lock of isDuplicateEvent, so a marker directory it has just made is not removed.
            synchronized (FilterMap.this) {
                File[] files = root.listFiles();
                if ((count = files.length) > 0) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        // Flags markers stored under the same test trigger that isDuplicateEvent
                        // checks for, so bsExpired applies its test-trap rules to them.
                        boolean testTrap = file.getAbsolutePath().contains("232_6_11003");
                        if (files[i].isDirectory()) {
                            // Recurses into the address and trigger subdirectories; a subdirectory
                            // is removed only when every entry in it was deleted.
                            if (deleteStaleFiles(file) == 0) {
                                file.delete();
                                count--;
                            }
                        } else if (bsExpired(m_currentDate.getTime() - file.lastModified(),
                                testTrap,
                                false,
                                true)) {
                            // In the sweep, age is measured from m_currentDate, the HPSIM hold is
                            // fixed at one hour, and hpsim is passed as false, so that hold covers
                            // test-trap markers too.
                            file.delete();
                            count--;
                        } else {
                            // Markers still inside their window are only traced and left for a
                            // later pass.
                            traceLog("BS file " + file.getAbsolutePath());
                        }
                    }
                }
            }
            return (count);
        }

        /**
         * Return false once inbound and outbound have stopped,
         * after they have been seen running at least once.
         * Until then this returns true, so the module can
         * come up all the way.
         *
         * @return
         */
        boolean isRunning()
        {
            boolean rval = true;

            // The first call that sees both running sets m_appRunning; from then on each call
            // reports the live state.
            if (!m_appRunning) {
                m_appRunning = isInboundRunning()
                               && isOutboundRunning();
            } else {
                rval = isInboundRunning()
                       && isOutboundRunning();
            }
            return (rval);
        }

        /**
         * Set once inbound and outbound have been seen running.
         */
        boolean m_appRunning = false;

        /**
         * Saved off so that we can compare this time to the
         * last modified time of the BS files.
         */
        Date m_currentDate = null;
    } //BScleanup

    /**
     * The noisy-list field defaults are set before this body runs, so loadNvbData falls back to
     * them when a file is missing, unreadable or empty.
     */
    public FilterMap() throws Exception
    {
        File eventDir = new File(m_eventDirectory);

        if (!eventDir.exists()) {
            eventDir.mkdir();
        }
        /**
         * Load the nvb and nvbi values.
         */
        m_noisyVarbinds = loadNvbData(new File(m_nvbFileName), m_noisyVarbinds);
        m_noisyVarbindIndexs = loadNvbData(new File(m_nvbiFileName), m_noisyVarbindIndexs);
        finestLog("nvb="  + m_noisyVarbinds);
        finestLog("nvbi=" + m_noisyVarbindIndexs);
        // cleanup is static, so a thread left by an earlier FilterMap is interrupted before its
        // replacement starts; taking its monitor first waits for the thread's current sleep step.
        if (cleanup != null) {
            synchronized (cleanup) {
                cleanup.interrupt();
            }
        }
        // Filters load before the sweep starts, and loading prunes the noisy lists read just
        // above, so this order matters.
        refresh();
        cleanup = new BScleanup();
        cleanup.start();
    } //constructor

    /**
     *  Register the trap filters with JNI
     */
    public void initJNIFilter()
    {
        // Registers one trap OID per loaded trigger with the detector's SNMP JNI, each built from
        // the trigger key by keyToOid.
        Enumeration<String> filters = m_filters.keys();
        while (filters.hasMoreElements()) {
            String key = filters.nextElement();

            CRSmain.detector.m_snmpJNI.registerTrap(keyToOid(key));
        }
    } //initJNIFilter

    /**
     * Load a comma separated OID list from a file,
     * falling back to the default data.
     *
     * @param nvbFile
     * @param defaultData
     * @return
     * @throws Exception
     */
    private String loadNvbData(File nvbFile, String defaultData) throws Exception
    {
        String rval = defaultData;

        if ((nvbFile != null) && nvbFile.exists()) {
            // Up to three attempts: a completed read sets retry to 0, a missing file stops at
            // once, and other IOExceptions loop again. Reading stops at the first empty line, and
            // if no valid OID was read the default string is returned unchanged.
            int retry = 3;
            StringBuffer data = new StringBuffer();

            while (retry-- != 0) {
                SystemLog.logger.info("Loading " + nvbFile.getCanonicalPath());
                try {
                    BufferedReader br = new BufferedReader(new FileReader(nvbFile));

                    try {
                        String line;
                        while (((line = br.readLine()) != null) && (line.length() != 0)) {
                            data = addData(data, line);
                        }
                        retry = 0;
                        if (data.length() > 0) {
                            rval = data.toString();
                        }
                    } catch (IOException e) {
                        SystemLog.error("Reading hostfile " + nvbFile.getCanonicalPath() + " " + e);
                    } finally {
                        br.close();
                    }
                } catch (FileNotFoundException e) {
                    break;
                } catch (IOException e) {
                }
            }
        }
        return (rval);
    } //loadNvbData

    /**
     * Append the valid OIDs of one comma separated line
     *
     * @param data
     * @param line
     * @return
     */
    private StringBuffer addData(StringBuffer data, String line)
    {
        // For data "1.2" and line "3.4,x,5.6" the result is "1.2,3.4,5.6"; a token with anything
        // other than digits and dots is dropped.
        StringTokenizer strtok = new StringTokenizer(line,",");

        // Separates this line's OIDs from those of the lines before.
        if (data.length() > 0) {
            data.append(',');
        }
        while (strtok.hasMoreTokens()) {
            String s = strtok.nextToken();

            if ((s.length() > 0) && isOID(s)) {
                data.append(s + ",");
            }
        }
        int i;

        // Removes the comma appended after the last token, or before a line without valid tokens.
        if ((i = data.length()) > 0) {
            i--;
            if (data.charAt(i) == ',') {
                data.deleteCharAt(i);
            }
        }
        return (data);
    } //addData

    /**
     * Valid characters for an oid
     */
    private boolean isOID(String s)
    {
        // An empty string passes this check, so callers test the length first.
        boolean rval = true;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (!Character.isDigit(c)
                && (c != '.')) {
                rval = false;
                break;
            }
        }
        return (rval);
    } //isOID

    /**
     * This method is used to register the filters
     * with the JNI class.
     */
    private String keyToOid(String key)
    {
        String status = "";
        int ti;
        int si;

        // Keys are the 10-character "snmp_trap_" prefix and three underscore-separated fields; the
        // first and third fields go into the OID. For "snmp_trap_9_6_42", ti is 11, si is 13 and
        // the result is "1.3.6.1.4.1.9.42"; a key without two underscores after the prefix gives
        // an empty string.
        if (   (-1 != (ti = key.indexOf('_', 10)))
                && (-1 != (si = key.indexOf('_', ti + 1)))) {
            status = "1.3.6.1.4.1." + key.substring(10, ti) // private enterprise number
                     + "."
                     + key.substring(si + 1);                // specific trap value
        }
        traceLog("Added trap OID " + status);
        return (status);
    } //keyToOid

    /**
     * Return a Filter object given the inbound trigger.
     *
     * @param trigger
     * @return Filter
     */
    public Filter getFilter(String trigger)
    {
        // Null when no filter has that trigger.
        return (m_filters.get(trigger));
    } //getFilter

    /**
     * Returns data found in <data> given the trigger
     *
     * @param trigger
     * @return String
     */
    public String getFilterData(String trigger)
    {
        if (m_filters.containsKey(trigger)) {
            Filter filter = m_filters.get(trigger);

            return (filter.getData());
        }

        // With acceptingAllLogs, traps without a filter are expected, so the miss is not logged.
        if (!acceptingAllLogs()) {
            errorLog(m_loc.localize1("FILTER_NOT_FOUND", trigger));
        }
        return ("");
    } //getFilterData

    /**
     * Returns action found in <action> given the trigger
     *
     * @param trigger
     * @return String
     */
    public String getFilterAction(String trigger)
    {
        // "0" is returned for an unknown trigger; accepting all logs forces "1" even for triggers
        // that have a filter, and otherwise the filter's own action string is passed through.
        String status = "0";

        // Never forward the 164 trap
        if (!trigger.equals("snmp_trap_232.164_6_164001")) {
            if (acceptingAllLogs()) {
                status = "1";
            } else if (m_filters.containsKey(trigger)) {

                Filter filter = m_filters.get(trigger);

                status = filter.getAction();
            }
        }
        return (status);
    } //getFilterAction

    /**
     * Returns  Enumeration data
     *
     * @param trigger
     * @return Hashtable
     */
    public Hashtable<String, Hashtable<String, String>> getEnumerationData(String trigger)
    {
        //OID    enum
        Hashtable<String, Hashtable<String, String>> rval = new Hashtable<String, Hashtable<String, String>>();

        // Returns the filter's own table, or a new empty one for an unknown trigger.
        if (m_filters.containsKey(trigger)) {
            Filter filter = m_filters.get(trigger);

            return (filter.getEnumerationData());
        }
        return (rval);
    } //getEnumerationData

    /**
     * Joins two comma lists, skipping an empty side: ("a", "") gives "a" and ("a", "b") gives
     * "a,b".
     */
    String makeList(String s1,
                    String s2)
    {
        String rval;

        if (s1.length() == 0) {
            rval = s2;
        } else if (s2.length() == 0) {
            rval = s1;
        } else {
            rval = s1 + "," + s2;
        }
        return (rval);
    }

    /**
     * removeOid
     *
     * @param list
     * @param oid
     * @return list without the oid
     */
    String removeOid(String list, String oid)
    {
        int i;
        String rval = list;

        // Wrapping both the list and the OID in commas makes only whole entries match, so removing
        // "1.2" leaves an entry "1.2.3" in place.
        if (-1 != (i = ("," + list + ",").indexOf("," + oid + ","))) {
            // Removes the first whole entry equal to oid, then one ",,". For example, "a,b,c"
            // minus "b" gives "a,c". Removing the first entry leaves a leading comma, which
            // StringTokenizer skips as an empty token.
            rval = list.substring(0, i) + list.substring(i + oid.length());
            if (-1 != (i = rval.indexOf(",,"))) {
                rval = rval.substring(0, i) + rval.substring(i + 2);
            }
        }
        return (rval);
    }

    /**
     * Combine the global and the filter's noisy OID lists, and go
     * through the evarbinds: blank out the data of noisy varbinds
     * and cut indexed OIDs down to their noisy index base.
     *
     * @param evarbinds
     * @param filter
     * @return
     */
    String[] excludeNoisyVarbindData(String[] evarbinds, Filter filter)
    {
        String noisyVarbinds      = makeList(m_noisyVarbinds,      filter.getNoisyVarbinds());
        String noisyVarbindIndexs = makeList(m_noisyVarbindIndexs, filter.getNoisyVarbindIndexs());
        String[] varbinds;

        traceLog("nvb = \"" + noisyVarbinds + "\"" + " nvbi = \"" + noisyVarbindIndexs + "\"");
        // Rebuilds into a new array, so the caller's array is never modified here.
        if ((noisyVarbinds != null) || (noisyVarbindIndexs != null)) {
            varbinds = new String[evarbinds.length];
            for (int i = 0; i < evarbinds.length; i++) {
                // Each varbind is "oid=data"; an entry with no '=' or with '=' first is copied as
                // is.
                int k = evarbinds[i].indexOf('=');

                if (k > 0) {
                    String varbindOID = evarbinds[i].substring(0, k);
                    // varbindDATA keeps the '=', so a rebuilt entry keeps the same "oid=data"
                    // shape.
                    String varbindDATA = evarbinds[i].substring(k);
                    boolean rebuild = false;

                    if (noisyVarbinds != null) {
                        StringTokenizer noisyVarbindstok = new StringTokenizer(noisyVarbinds,",");

                        while (noisyVarbindstok.hasMoreElements()) {
                            String noisyVarbind = noisyVarbindstok.nextToken();
                            if (   varbindOID.startsWith(noisyVarbind)
                                   && (  !varbindOID.endsWith(".0")
                                         || ((noisyVarbind.length() + 2) == varbindOID.length())
                                      )
                               ) {
                                varbindDATA = "= ";
                                rebuild = true;
                            }
                        }
                    }
                    if (noisyVarbindIndexs != null) {
                        StringTokenizer noisyVarbindIndextok = new StringTokenizer(noisyVarbindIndexs,",");

                        while (noisyVarbindIndextok.hasMoreElements()) {
                            String noisyVarbindIndex = noisyVarbindIndextok.nextToken();

                            // A matching index base replaces the whole OID, so "1.2.3.9.1=x" with
                            // base "1.2.3" becomes "1.2.3=x"; events that differ only in that
                            // index then give the same CRC and signature. The last matching base
                            // in the list wins.
                            if (varbindOID.startsWith(noisyVarbindIndex)) {
                                varbindOID = noisyVarbindIndex;
                                rebuild = true;
                            }
                        }
                    }
                    if (rebuild) {
                        varbinds[i] = varbindOID + varbindDATA;
                    } else {
                        // Entries that matched nothing keep their original string.
                        varbinds[i] = evarbinds[i];
                    }
                } else {
                    varbinds[i] = evarbinds[i];
                }
            }
        } else {
            varbinds = evarbinds;
        }
        // The per-varbind dump is built only when FINEST tracing is enabled.
        if (m_tracer.isLoggable(Level.FINEST)) {
            for (int i = 0; i < varbinds.length; i++) {
                finestLog(varbinds[i]);
            }
        }
        return (varbinds);
    } //excludeNoisyVarbindData

    /**
     * bsExpired
     *
     * @param deltaTime
     * @param testtrap
     * @param hpsim
     * @param cleanup
     * @return
     */
    private boolean bsExpired(long deltaTime, boolean testtrap, boolean hpsim, boolean cleanup)
    {
        boolean rval = true;
        // deltaTime is in milliseconds. The HPSIM hold compares whole seconds with one hour in a
        // sweep or m_deferred otherwise, and the duplicate window compares whole minutes with
        // m_duplicateMS; true means the marker no longer suppresses anything.
        long deferredTime = (cleanup ? (60 * 60) : m_deferred);

        // Filter non-test traps after hpsim startup
        if ((!hpsim || !testtrap)
                && s_HPSIMPresent
                && ((deltaTime / 1000) < deferredTime)) {
            rval = false;
        }
        // Test traps are never held by the duplicate window. Example: a non-test marker 90 seconds
        // old counts as 1 minute, so with m_duplicateMS at 5 it is kept; a negative age, from a
        // marker stamped later than the event, is kept too.
        if (!testtrap
                && ((deltaTime / m_BStimeBase) < m_duplicateMS)) {
            rval = false;
        }
        return (rval);
    } //bsExpired

    /**
     * isDuplicateEvent
     *
     * @param eventTime
     * @param filter
     * @param hpsim
     * @param trigger
     * @return boolean
     */
    public synchronized boolean isDuplicateEvent(Long eventTime, Filter filter, boolean hpsim, String trigger, String[] ips, String[] varbinds)
    {
        // True when the check for any address finds a duplicate.
        boolean rval = false;

        for (String ip : ips) {
            // Uses |= rather than || so every address is checked and gets its own marker file,
            // even after an earlier address was already found to be a duplicate. With a noisy IP
            // all addresses share one marker, so only the first is checked.
            rval |= isDuplicateEvent(eventTime.longValue(), filter, hpsim, trigger, ip, varbinds);
            if (filter.getNoisyIp()) {
                break;
            }
        }
        return (rval);
    } //isDuplicateEvent

    /**
     * isDuplicateEvent
     *
     * @param eventTime
     * @param filter
     * @param hpsim
     * @param trigger
     * @return boolean
     */
    public synchronized boolean isDuplicateEvent(long eventTime, Filter filter, boolean hpsim, String trigger, String ip, String[] varbindsIn)
    {
        // Works on a sorted copy, so the caller's array is not reordered and the CRC and signature
        // do not depend on the order the varbinds arrived in.
        String[] varbinds = new String[varbindsIn.length];
        System.arraycopy(varbindsIn, 0, varbinds, 0, varbindsIn.length);
        Arrays.sort(varbinds); // Soft bound file variables.
        varbinds = excludeNoisyVarbindData(varbinds, filter);
        // The signature stored in the marker is compared exactly, so two events whose CRCs collide
        // are still told apart and get separate markers.
        String trapvarSignature = getSignature(varbinds);
        String trapvarCRC = getCRC(varbinds);
        // The test trigger is compared with the full key, before the prefix is cut off below.
        boolean testTrap = trigger.equals("snmp_trap_232_6_11003");
        boolean status = false;
        FileWriter fw = null;
        File eventPath;

        // Drops the first 10 characters, the "snmp_trap_" prefix keyToOid also skips:
        // "snmp_trap_9_6_42" becomes the directory name "9_6_42".
        trigger = trigger.substring(10);
        if (filter.getNoisyIp()) {
            finestLog("noisyIP = true");
            eventPath = new File(m_eventDirectory + "/" + trigger + "/");
        } else {
            eventPath = new File(m_eventDirectory + "/" + ip + "/" + trigger + "/");
        }
        // A plain file in the way is deleted so that the directory can be created.
        if (!eventPath.exists() || !eventPath.isDirectory()) {
            eventPath.delete();
            eventPath.mkdirs();
        }

        // Only markers whose names start with this CRC and a dot are examined.
        FilenameFilter fnfilter = new fnameFilter(trapvarCRC);
        String[] eventfiles = eventPath.list(fnfilter);
        if (eventfiles != null) {
            for (int i = 0; i < eventfiles.length; i++) {
                File eventFile = new File(eventPath + "/" + eventfiles[i]);

                long deltaTime = eventTime - eventFile.lastModified();
                // Refreshed for each marker, because the HPSIM connection can change between
                // events.
                s_HPSIMPresent = (CRSmain.s_hpsimEndpoint != null)
                                  && CRSmain.s_hpsimEndpoint.isConnected();
                // Expired markers are deleted even after a match was found, which keeps each
                // directory short.
                if (bsExpired(deltaTime, testTrap, hpsim, false)) {
                    if (!eventFile.delete()) {
                        errorLog("Failed to delete event marker " + eventFile);
                    }
                } else if (eventFile.length() > 0) {
                    // Once a match is found, later markers are no longer read.
                    if (status == false) {
                        BufferedReader br = null;
                        String line = null;

                        try {
                            br = new BufferedReader(new FileReader(eventFile));
                            if (((line=br.readLine()) != null)
                                    && line.equals(trapvarSignature)) {
                                status = true;
                            }
                        } catch (IOException e) {
                            errorLog("Failed to read event marker " + eventFile);
                        } finally {
                            try {
                                br.close();
                            } catch (Exception ee) {}
                            // A marker that yields no line, including one that failed to open, is
                            // deleted.
                            if ((line == null) && !eventFile.delete()) {
                                errorLog("Failed to delete event marker " + eventFile);
                            }
                        }
                    }
                } else {
                    // An empty marker matches only an event whose signature is empty too, such as
                    // one with no varbinds.
                    if (trapvarSignature.length() == 0) {
                        status = true;
                    }
                }
            }
        }
        if (status == false) {
            // Writes the signature to the first unused name CRC.0, CRC.1 and so on, then stamps it
            // with eventTime so bsExpired measures its age from the event rather than from the
            // write.
            for (int i = 0; ; i++) {
                File eventFile = new File(eventPath + "/" + trapvarCRC + "." + i);

                if (eventFile.exists()) {
                    continue;
                }
                try {
                    fw = new FileWriter(eventFile);
                    fw.write(trapvarSignature);
                    finestLog("BS created file " + eventFile.getAbsolutePath());
                } catch (IOException e) {
                    errorLog(e);
                } finally {
                    try {
                        fw.close();
                        eventFile.setLastModified(eventTime);
                    } catch (Exception ee) {}
                }
                break;
            }
        }
        return (status);
    } //isDuplicateEvent

    /**
     * CRC32 over the complete varbind strings, which have been
     * sorted and had their noisy data stripped.
     */
    protected static String getCRC(String[] varbinds)
    {
        // Each varbind's bytes are fed in order with no separator, and the decimal CRC32 value
        // becomes the marker name prefix.
        Checksum crc = new CRC32();

        for (int i = 0; i < varbinds.length; i++) {
            crc.update(varbinds[i].getBytes(),0,varbinds[i].length());
        }
        return (String.valueOf(crc.getValue()));
    } //getCRC

    /**
     * Concatenate the data part (from the '=' on) of each
     * varbind; the oids are left out.
     */
    protected static String getSignature(String[] varbinds)
    {
        // ["1.2=a", "1.3=b"] gives "=a=b"; an entry without '=' is appended whole.
        StringBuffer cvarbinds = new StringBuffer("");

        for (int i = 0; i < varbinds.length; i++) {
            int x = varbinds[i].indexOf('=');
            cvarbinds.append(varbinds[i].substring((x< 0 ? 0 : x)));
        }
        return (cvarbinds.toString());
    } //getSignature

    /**
     * Convert the varbind to printable ascii
     * without hex indicators
     *
     * @param varbinds
     */
    private String getSignature_2(String[] varbinds)
    {
        // Starts with "=" and appends Util.getString of each varbind's data part, the same slice
        // that getSignature takes.
        StringBuffer cvarbinds = new StringBuffer("=");

        for (int i = 0; i < varbinds.length; i++) {
            int x = varbinds[i].indexOf('=');

            cvarbinds.append(Util.getString(varbinds[i].substring(x<0?0:x).getBytes(), true));
        }
        return (cvarbinds.toString());
    } //getSignature_2

    /**
     * Returns severity found in <severity> given the trigger
     *
     * @param trigger
     * @return String
     */
    public String getSeverity(String trigger)
    {
        // Unknown triggers get m_defaultSeverity rather than an empty string, and no miss is
        // logged.
        if (m_filters.containsKey(trigger)) {
            return (m_filters.get(trigger).getSeverity());
        } else {
            return (m_defaultSeverity);
        }
    } //getSeverity

    /**
     * getGETOIDString
     * Returns nonspec OIDs found in <snmpoids>  given the trigger
     * upper "D"
     *
     * @param trigger
     * @return String
     */
    public String getGETOIDString(String trigger)
    {
        if (m_filters.containsKey(trigger)) {
            Filter filter = m_filters.get(trigger);

            return (filter.getGETOIDString());
        }

        if (!acceptingAllLogs()) {
            errorLog(m_loc.localize1("FILTER_NOT_FOUND", trigger));
        }
        return ("");
    } //getGETOIDString

    /**
     * getGETOIDldString
     * Returns nonspec OIDs found in <snmpoidsld> given a trigger
     * lower "d"
     *
     * @param trigger
     * @return String
     */
    public String getGETOIDldString(String trigger)
    {
        if (m_filters.containsKey(trigger)) {
            Filter filter = m_filters.get(trigger);

            return (filter.getGETOIDldString());
        }

        if (!acceptingAllLogs()) {
            errorLog(m_loc.localize1("FILTER_NOT_FOUND", trigger));
        }
        return ("");
    } //getGETOIDldString

    /**
     *
     * @param trigger
     * @return String
     */
    public String getVendor(String trigger)
    {
        if (m_filters.containsKey(trigger)) {
            return (m_filters.get(trigger).getVendor());
        }
        return ("");
    } //getVendor

    /**
     * Returns nonspec OIDs and table OIDs given a trigger
     * upper "D"
     *
     * @param trigger
     * @return String[]
     */
    public String[] getGETOIDs(String trigger)
    {
        // Builds the array from the filter's nonspec OIDs, then appends its table OIDs, table
        // index and table string index, in that order, through Filter's string helpers.
        if (m_filters.containsKey(trigger)) {
            Filter filter = m_filters.get(trigger);
            String[] oids = Filter.getOIDFromString(filter.getGETOIDString());

            oids = Filter.addOIDFromString(oids, filter.getTableOIDString());
            oids = Filter.addOIDFromString(oids, filter.getTableIndexString());
            return (Filter.addOIDFromString(oids, filter.getTableStringIndex()));
        }

        if (!acceptingAllLogs()) {
            errorLog(m_loc.localize1("FILTER_NOT_FOUND", trigger));
        }
        return (new String[] {});
    } //getGETOIDs

    /**
     * Returns nonspec OIDs and table OIDs given a trigger
     * lower "d"
     *
     * @param trigger
     * @return String[]
     */
    public String[] getGETOIDsld(String trigger)
    {
        // Same sequence as getGETOIDs, using the lower "d" variants of each list.
        if (m_filters.containsKey(trigger)) {
            Filter filter = m_filters.get(trigger);
            String[] oids = Filter.getOIDFromString(filter.getGETOIDldString());

            oids = Filter.addOIDFromString(oids, filter.getTableOIDldString());
            oids = Filter.addOIDFromString(oids, filter.getTableIndexldString());
            return (Filter.addOIDFromString(oids, filter.getTableStringIndexld()));
        }

        if(!acceptingAllLogs()) {
            errorLog(m_loc.localize1("FILTER_NOT_FOUND", trigger));
        }
        return (new String[] {});
    } //getGETOIDsld

    /**
     * Refresh the filters from the filtermap files.
     *
     */
    public synchronized void refresh() throws Exception
    {
        boolean filtersetLoaded = false;

        SNMPRenderer.purgeRenderers();
        File newfilterMapFiles = new File(EnvironmentInfo.root);
        String[] mapFiles = newfilterMapFiles.list();

        // Every file named filtermap.*.xml, in any letter case, is loaded; m_filters is not
        // cleared first, so entries are added or replaced by trigger.
        for (int i = 0; i < mapFiles.length; i++) {
            String filename = mapFiles[i].toLowerCase();
            if (filename.startsWith("filtermap.")
                    && filename.endsWith(".xml")
                ) {
                // loadFilterMap sets m_vendor while parsing, so the version is recorded under the
                // vendor of the file just read; null means every attempt failed.
                String ver = loadFilterMap(EnvironmentInfo.root + "/" + filename);
                if (ver != null) {
                    m_venver.put(m_vendor, ver);
                    filtersetLoaded = true;
                }
            }
        }
        if (!filtersetLoaded) {
            errorLog(new SNMPProblemException(m_loc.localize("FILTERMAP_NOT_FOUND")));
        }
    } //refresh

    /**
     * Load the xml given the map name
     *
     * @param filterMapFileName
     * @return version
     * @throws Exception
     */
    private String loadFilterMap(String filterMapFileName) throws Exception
    {
        String trigger;
        String vendor;
        infoLog("Loading " + filterMapFileName);
        int retry = 3;
        String version = null;

        // Up to three attempts: a missing file, an IOException or a SAXException tries again, any
        // other exception ends the loop and is rethrown, and a full parse sets retry to 0.
        while (retry-- != 0) {
            Document doc = null;

            try {
                synchronized (CRSmain.DOMParserLock) {
                    DOMParser parser = new DOMParser();

                    // Do not resolve external entities or DTDs
                    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    parser.parse("file:////" + filterMapFileName);
                    doc = parser.getDocument();
                }
                // Takes the first text of the first version and vendor elements; if either element
                // or its text is missing, the resulting NullPointerException is rethrown by the
                // catch-all below.
                version = doc.getElementsByTagName("version").item(0).getFirstChild().getNodeValue();
                if (version == null) {
                    version = "";
                }
                vendor = doc.getElementsByTagName("vendor").item(0).getFirstChild().getNodeValue();
                m_vendor = vendor;
                NodeList filters = doc.getElementsByTagName("filter");

                for (int filterIndex = 0; filterIndex < filters.getLength(); filterIndex++) {
                    NodeList children   = filters.item(filterIndex).getChildNodes();
                    NamedNodeMap attributes = filters.item(filterIndex).getAttributes();
                    Node nameNode = attributes.getNamedItem("name");
                    // Each filter element becomes one Filter, named by its name attribute and
                    // filled from the first text node of each known child element; children
                    // without text are skipped.
                    Filter filter = new Filter(vendor);

                    filter.setFilterName(nameNode.getNodeValue());
                    boolean disabled = false;
                    for (int childIndex=0;childIndex < children.getLength(); childIndex++) {
                        Node childNode = children.item(childIndex);
                        String childNodeName = childNode.getNodeName();
                        if (childNodeName.equals("trigger")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                trigger = item.getNodeValue();
                                // A trigger listed in m_disabledFilters drops the whole filter,
                                // and the children after it are not read.
                                if (wildcardFind(m_disabledFilters, trigger)) {
                                    disabled = true;
                                    break;
                                } else {
                                    filter.setTrigger(trigger);
                                }
                            }
                        } else if (childNodeName.equals("action")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setAction(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("data")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setData(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("severity")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setSeverity(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("snmpoids")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setOIDs(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("snmptableoids")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setTableOIDs(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("snmptableindex")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setTableIndex(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("snmptableindexa")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setTableIndexA(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("snmptableindexb")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setTableIndexB(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("snmptableindexc")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setTableIndexC(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("snmptablestringindex")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setTableStringIndex(item.getNodeValue().trim());
                            }
                        } else if (childNodeName.equals("snmptablestringindexld")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setTableStringIndexld(item.getNodeValue().trim());
                            }
                        } else if (childNodeName.equals("snmpoidsld")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setOIDsld(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("snmptableoidsld")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setTableOIDsld(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("snmptableindexld")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setTableIndexld(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("snmpnoisyvarbinds")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                String oid = item.getNodeValue();
                                // The OID is taken out of the global noisy list, so from then on
                                // other filters treat it as noisy only if they name it themselves.
                                m_noisyVarbinds = removeOid(m_noisyVarbinds, oid);
                                filter.setNoisyVarbinds(oid);
                            }
                        } else if (childNodeName.equals("snmpnoisyvarbindindexs")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                String oid = item.getNodeValue();
                                m_noisyVarbindIndexs = removeOid(m_noisyVarbindIndexs, oid);
                                filter.setNoisyVarbindIndexs(oid);
                            }
                        } else if (childNodeName.equals("snmpnoisyip")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setNoisyIp(item.getNodeValue());
                            }
                        } else if (childNodeName.equals("enumeration")) {
                            Node item = childNode.getChildNodes().item(0);
                            if (item != null) {
                                filter.setEnumerationData(formEnumData(item.getNodeValue()));
                            }
                        }
                    }
                    if (!disabled) {
                        // Filters are keyed by trigger, so a later filter with the same trigger,
                        // in this file or another, replaces the earlier one.
                        m_filters.put(filter.getTrigger(), filter);
                    }
                }
                retry = 0;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                errorLog(e);
            } catch (SAXException e) {
                errorLog(e);
            } catch (Exception e) {
                retry = 0;
                throw e;
            } finally {
                // retry has already been decremented, so the message is logged before the second
                // and third attempts only.
                if (retry != 0) {
                    errorLog("Rereading " + filterMapFileName);
                }
            }
        }
        return (version);
    } //loadFilterMap

    /**
     * Parse "oid=name(value)name(value);..." enumeration data.
     *
     * return Hashtable<String, Hashtable<String, String>>
     */
    private Hashtable<String, Hashtable<String, String>> formEnumData(String eDataString)
    {
        Hashtable<String, Hashtable<String, String>> eData = new Hashtable<String, Hashtable<String, String>>();

        if (eDataString != null) {
            // "1.2=1(up)2(down);1.3=0(off)" gives {"1.2": {"1": "up", "2": "down"}, "1.3": {"0":
            // "off"}}; a repeated OID replaces its earlier table.
            StringTokenizer oidtok = new StringTokenizer(eDataString, ";");
            while (oidtok.hasMoreElements()) {
                String oidvalues = oidtok.nextToken();
                String[] ov = oidvalues.split("=");
                // A token without '=' or an entry without '(' throws
                // ArrayIndexOutOfBoundsException, which loadFilterMap rethrows to its caller.
                String[] ev = ov[1].split("\\)");

                Hashtable<String, String> enumerations = new Hashtable<String, String>();
                eData.put(ov[0], enumerations);
                for (String s : ev) {
                    String[] e = s.split("\\(");
                    enumerations.put(e[0], e[1]);
                }
            }
        }
        return (eData);
    } //formEnumData

    /**
     * Search the disabled filter table,
     * check for wildcard filter
     *
     * @param strings
     * @param search
     * @return
     */
    public boolean wildcardFind(Vector strings, String search)
    {
        if (strings == null) {
            return (false);
        }

        // Comparison ignores case and surrounding spaces; an entry ending in '*' matches by
        // prefix, so "snmp_trap_9_*" matches "SNMP_TRAP_9_6_1".
        search = search.trim();
        Enumeration e = strings.elements();
        while (e.hasMoreElements()) {
            String line = (String) e.nextElement();

            line = line.trim();
            if (line.endsWith("*")) {
                line = line.substring(0, line.length() - 1);
                if (search.toLowerCase().startsWith(line.toLowerCase())) {
                    return(true);
                }
            } else {
                if (search.equalsIgnoreCase(line)) {
                    return(true);
                }
            }
        }
        return (false);
    } //wildcardFind

    public Hashtable<String, String> getvenver()
    {
        // Returns a copy, so callers cannot change the vendor version table.
        return (new Hashtable<String, String>(m_venver));
    }

    public synchronized BufferedReader getFilterMapStream(String version)
    {
        try {
            // Returns null when the given version is not older than the loaded "cpq" version in
            // String order, for example "2.1" against "2.0"; a missing "cpq" entry makes compareTo
            // throw, which is logged and also returns null.
            if (version.compareTo(m_venver.get("cpq")) >= 0) {
                return (null);
            }
            // Prefers m_newfilterMapFileName when that file exists; the caller must close the
            // returned reader.
            File nf = new File(m_newfilterMapFileName);
            if (nf.exists()) {
                return(new BufferedReader(new FileReader(m_newfilterMapFileName)));
            } else {
                return(new BufferedReader(new FileReader(m_filterMapFileName)));
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            errorLog(e);
        }
        return (null);
    }

    public String getVersion(String vendor)
    {
        // Null for a vendor that has no loaded map.
        return (m_venver.get(vendor));
    }

    // Lets start with some default values.
    private String m_noisyVarbinds      =
        "1.3.6.1.4.1.1588.2.1.1.1.8.5.1.1,1.3.6.1.4.1.1588.2.1.1.1.8.5.1.2"
        + ",1.3.6.1.4.1.1.3.6.1.4.1.232.8.2.2.1.1.18"
        + ",1.3.6.1.4.1.232.2.2.4.17";

    /**
     * Comma list of OID bases whose trailing index is cut off; like m_noisyVarbinds above, it is
     * replaced by the file list in the constructor and pruned as filter maps name their own
     * entries.
     */
    private String m_noisyVarbindIndexs = "1.3.6.1.4.1.1588.2.1.1.1.8.5.1";

    /**
     * Vendor name to filter map version, filled by refresh.
     */
    private Hashtable<String, String>      m_venver   = new Hashtable<String, String>();
    /**
     * Vendor of the filter map parsed most recently, which refresh reads right after each load.
     */
    private String                         m_vendor   = "<none>";
    private Hashtable<String, Filter>       m_filters = new Hashtable<String, Filter>();
    /**
     * Divides millisecond ages into whole minutes for the duplicate window.
     */
    private static final long              m_BStimeBase = 60 * 1000; // (MS in a minute)
    /**
     * Shared by all instances, so there is one sweep thread at a time: each new FilterMap
     * interrupts the previous one before starting its own.
     */
    private static BScleanup               cleanup = null;
    /**
     * Whether the HPSIM endpoint was connected at the last check, set by both the sweep and the
     * duplicate check.
     */
    private static boolean                 s_HPSIMPresent = false;
}
