/*
 * Runs the local ISEE command scripts as child processes, both to read and write core and partner
 * configuration values and to submit data, incidents and proxied requests. The scripts are found
 * in the "bin" folder under a root read from the Windows registry. buildCmdFile resolves that
 * folder once and caches it in static fields. Each submit method turns its inputs into temporary
 * files under s_tmpRoot: Hashtables become properties files, byte arrays become data files and a
 * JDOM Document becomes an XML file. It then builds an argument list and calls execCmd, which
 * starts a ReadResultsThread to drain the child's stdout and stderr, waits for the exit status,
 * and stores status, output and errors in instance fields that the caller reads right after. The
 * temporary files are deleted in finally blocks unless setKeepTemp(true) was called, and each
 * command's results overwrite those of the one before.
 */
package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.util.CheckJVMversion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class LocalISEE extends AbstractISEE
{
    /**
     * Registry key paths that buildCmdFile searches for the install root. The Wow6432Node form is
     * the 32-bit registry view on 64-bit Windows, and it is consulted only when the plain key
     * lacks the value.
     */
    public static final String ISEE_REGISTRY_KEY            = "SOFTWARE\\Hewlett-Packard\\Isee\\RemoteSupport";
    public static final String ISEE_REGISTRY_64_KEY         = "SOFTWARE\\Wow6432Node\\Hewlett-Packard\\Isee\\RemoteSupport";
    /**
     * Registry key paths whose mere existence, in either view, makes isWCCProxyInstalled return
     * true.
     */
    public static final String WCCPROXY_REGISTRY_KEY        = "SOFTWARE\\Hewlett-Packard\\SVCTOOLS\\WCCPROXY";
    public static final String WCCPROXY_REGISTRY_64_KEY     = "SOFTWARE\\Wow6432Node\\Hewlett-Packard\\SVCTOOLS\\WCCPROXY";
    
    /**
     * Name of the registry value whose string is the install root; buildCmdFile appends "bin" to
     * it to find the scripts.
     */
    public static final String REMOTE_SUPPORT_ROOT          = "RemoteSupportRoot";
    
    /**
     * Script file names, each resolved against s_binDir by buildCmdFile; several methods test only
     * for the presence of one script.
     */
    public static final String ISEE_CORE_CONFIG_CMD         = "coreConfig.cmd";
    public static final String ISEE_PARTNER_CONFIG_CMD      = "partnerConfig.cmd";
    public static final String ISEE_SUBMIT_DATA_CMD         = "submitData.cmd";
    public static final String ISEE_SUBMIT_INCIDENT_CMD     = "submitIncident.cmd";
    public static final String ISEE_SUBMIT_INCIDENT_EXT_CMD = "submitIncidentExt.cmd";
    public static final String ISEE_SUBMIT_PROXIED_DATA_CMD         = "submitProxiedData.cmd";
    public static final String ISEE_SUBMIT_PROXIED_ENTITLEMENT_CMD  = "submitProxiedEntitlementIncident.cmd";
    public static final String ISEE_SUBMIT_PROXIED_INCIDENT_CMD     = "submitProxiedIncident.cmd";
    public static final String ISEE_SUBMIT_PROXIED_INCIDENT_EXT_CMD = "submitProxiedIncidentExt.cmd";
    public static final String ISEE_SUBMIT_PROXIED_NEW_INSTALLATION_CMD = "submitProxiedNewInstallation.cmd";
    
    
    /**
     * Install root, set at most once from the registry. While the registry has no root value it
     * stays null and the lookup is repeated on every buildCmdFile call.
     */
    protected static File s_rootDir = null;
    /**
     * The "bin" folder under s_rootDir that holds the scripts. execCmd also builds this path as
     * the working directory of every child process.
     */
    protected static File s_binDir;
    /**
     * Folder for the temporary input files. It is computed once by setTempRoot and shared by all
     * instances.
     */
    protected static File s_tmpRoot = null;
    
    /**
     * stderr lines of the last command that exited non-zero. It is null after a success, after an
     * exception, or when that command wrote nothing to stderr.
     */
    private String[] m_error;
    public String[] getError()
    {
        return(m_error);
    }
    
    /**
     * stdout lines of the last command, filled on success and also on failure for diagnostics. It
     * is null when there was no output or the command could not run.
     */
    private String[] m_output;
    public String[] getOutput()
    {
        return(m_output);
    }
    
    /**
     * Exit status of the most recent execCmd call, or -1 when starting or waiting failed. It is 0
     * before any command runs, and the set, replace and submit methods read it right after execCmd
     * to decide success.
     */
    private int m_exitval;
    
    /**
     * When true, the submit methods leave their temporary files on disk instead of deleting them
     * in their finally blocks.
     */
    private boolean m_keepTemp = false;
    /**
     * Nothing is held open between commands, because every call starts and finishes its own
     * process.
     */
    @Override
    public void close()
    {
        // Doesn't need to do anything
    }

    
    /**
     * Runs coreConfig.cmd with "-g key" and returns the first stdout line. For example, output
     * lines ["abc", "def"] give "abc". It returns null when key is null, when the script cannot be
     * resolved, when the exit status is non-zero (execCmd then returns null) or when there is no
     * output.
     */
    public String getCoreValue(String key)
    {
        String ret = null;
        File cmdFile = buildCmdFile(ISEE_CORE_CONFIG_CMD);
        if (key != null 
            && cmdFile != null && cmdFile.exists())
        {
            String[] res = execCmd("getCoreValue", cmdFile.getAbsolutePath(), "-g", key);
            if (res != null && res.length > 0)
            {
                ret = res[0];
            }
        } else 
        {
            // This branch also runs when the script exists but key is null, and an unresolved
            // script logs an empty path.
            s_logger.severe("LocalISEE getCoreValue could not find command file: "+(cmdFile != null ? cmdFile.getAbsolutePath() : ""));
        }
        return(ret);
    }
    
    /**
     * Same as getCoreValue, but it runs partnerConfig.cmd, so the value comes from the partner
     * configuration.
     */
    public String getPartnerValue(String key)
    {
        String ret = null;

        File cmdFile = buildCmdFile(ISEE_PARTNER_CONFIG_CMD);
        if (key != null 
            && cmdFile != null && cmdFile.exists())
        {
            String[] res = execCmd("getPartnerValue", cmdFile.getAbsolutePath(), "-g", key);
            if (res != null && res.length > 0)
            {
                ret = res[0];
            }
        } else 
        {
            s_logger.severe("LocalISEE getPartnerValue could not find command file: "+(cmdFile != null ? cmdFile.getAbsolutePath() : ""));
        }
        return(ret);
    }
    
    
    /**
     * True only on Windows with the registry root set and submitIncident.cmd present in bin. On
     * other systems buildCmdFile returns null, so this is false.
     */
    public static boolean isInstalled()
    {
        return(commandPresent(ISEE_SUBMIT_INCIDENT_CMD));
        
    }
    /**
     * Resolves the script name through buildCmdFile and checks that the file exists, without
     * running it.
     */
    private static boolean commandPresent(String command)
    {
        boolean ret = false;
        File cmdFile = buildCmdFile(command);
        ret = (cmdFile != null && cmdFile.exists());
        return(ret);
    }
    
    
    // Determine if WCCProxy is installed
    protected static boolean isWCCProxyInstalled()
    {
        // Only the existence of the keys is checked; no value under them is read.
        RegistryKey key = new RegistryKey("", WCCPROXY_REGISTRY_KEY);
        RegistryKey key64 = new RegistryKey("", WCCPROXY_REGISTRY_64_KEY);
        if( key.exists() || key64.exists() )
        {
            return(true);
        }
        return(false);
    }
    
    protected static File buildCmdFile(String command)
    {
        // Returns null on non-Windows systems, when no root is known, or when the bin folder does
        // not exist. It does not check that the named script exists, so every caller checks
        // exists() itself.
        File ret = null;
        if (CheckJVMversion.isOSwindows())
        {// Use the windows Registry to build the file name.
            // Once s_rootDir is set, the registry is not read again, so a changed install root is
            // picked up only after a restart.
            if (s_rootDir == null )
            {
                RegistryKey key = new RegistryKey("", ISEE_REGISTRY_KEY);
                RegistryKey key64 = new RegistryKey("", ISEE_REGISTRY_64_KEY);
                RegistryValue rootVal = null;
                // The plain key wins when both views carry the value; the 64-bit key is read only
                // as a fallback.
                if (key != null && key.exists() && key.hasValue(REMOTE_SUPPORT_ROOT) )
                {
                    rootVal = key.getValue(REMOTE_SUPPORT_ROOT);
                } else if (key64 != null && key64.exists() && key64.hasValue(REMOTE_SUPPORT_ROOT) )
                {
                    rootVal = key64.getValue(REMOTE_SUPPORT_ROOT);
                }                
                if (rootVal != null )
                {
                    String root = rootVal.getStringValue();
                    s_rootDir = new File(root);
                    s_binDir = new File(s_rootDir, "bin");
                }
            }
            // A root that is found but has no bin folder still gives null, so callers treat it as
            // "not installed".
            if (s_binDir != null && s_binDir.exists())
            {
                ret = new File(s_binDir, command);
            }
        } 
        return(ret);
    }
    
    /***
     * Find the root directory from the location of CRSalerts.properties.
     * Returns null unless the root contains an html directory.
     */
    public static String setRoot()
    {
        // Byte is loaded by the bootstrap loader, so Class.getResource falls back to the system
        // class loader and searches the application class path for the absolute name.
        String ret = null;

        Class cls = Byte.class;
        boolean isJar = false;
        try
        {
            URL url = cls.getResource("/CRSalerts.properties");
            if (url != null)
            {
                String root = url.toString();
                // A '!' marks a resource inside a jar URL. For
                // "jar:file:/opt/app/lib/a.jar!/CRSalerts.properties", substring(4, bang) drops
                // "jar:" and leaves "file:/opt/app/lib/a.jar".
                int bang = root.indexOf("!");
                if ( bang > 0 )
                {
                    root = root.substring(4, bang);
                    isJar = true;
                } 
                url = new URL(root);
                File f = new File(url.getPath());
                // In the jar case the root is the jar's folder, so "/opt/app/lib/a.jar" gives
                // "/opt/app/lib". For a plain file such as "/opt/app/classes/CRSalerts.properties"
                // the root is two levels up, "/opt/app". URLDecoder turns escapes such as %20 back
                // into characters.
                if (isJar)
                {
                    root = URLDecoder.decode(f.getParent(), "UTF-8");
                } else 
                {
                    f = f.getParentFile();
                    root = URLDecoder.decode(f.getParent(), "UTF-8");
                }
                if (root != null)
                {
                    // The candidate is accepted only if it holds an html folder; otherwise the
                    // method returns null and setTempRoot moves to its next fallback.
                    File test = new File(root, "html");
                    if (test.isDirectory())
                    {
                        ret = root;
                    }
                } 
                
            }
        } catch (Exception e)
        {
            // A malformed URL or a decoding failure gives null instead of an exception.
            ret = null;
        }
        return(ret);
    }

    
    protected static void setTempRoot()
    {
        // Runs only once per JVM; later calls keep the first result even if the Svctools.Home
        // property changes.
        if (s_tmpRoot == null)
        {
            // Order of preference: the Svctools.Home system property, then setRoot, then the
            // parent of the working directory.
            String tmpRoot = System.getProperty("Svctools.Home");
            if (tmpRoot == null)
            {
                tmpRoot = setRoot();
            }
            if (tmpRoot == null)
            {// Fall back to the parent of the working directory
                // For example, working directory /opt/app/bin gives /opt/app, and the data folder
                // becomes /opt/app/specific/wccproxy/data.
                tmpRoot = new File(".").getAbsoluteFile().getParentFile().getAbsolutePath();
            }
            s_tmpRoot = new File(tmpRoot, "specific/wccproxy/data");
            if (!s_tmpRoot.exists())
            {
                // If the folder cannot be created, the later File.createTempFile call throws
                // IOException, and the buildTemp methods log it and return null.
                s_tmpRoot.mkdirs();
            }
        }
    }
    
 
    /**
     * Build a temporary properties file from a hash table.
     * Return the new file.
     */
    protected static File buildTempFromHash(Hashtable in)
    {
        // Returns null on any I/O failure, and every submit method then aborts without running a
        // script.
        File ret = null;
        setTempRoot();
        try
        {
            
            // The "isee-" prefix plus a random part from createTempFile keeps the names of
            // concurrent submissions apart.
            ret = File.createTempFile("isee-", ".properties", s_tmpRoot);

            Properties tmpProps = new Properties();
            // Properties.store writes the entries as escaped key=value lines after a comment
            // header, which is the format the scripts receive through -p, -di and -ci.
            tmpProps.putAll(in);
            FileOutputStream out = new FileOutputStream(ret);
            try
            {
                tmpProps.store(out, "");
            } finally
            {
                out.close();
            }
        } catch (IOException e)
        {
            // The log names the file when it was already created, or otherwise the folder it was
            // to go in.
            s_logger.warning("Error creating isee temp file: "+(ret != null ? ret : s_tmpRoot).getAbsolutePath()+" "+e);
            ret = null; 
        }
        return(ret);
    }
    
    
    public static String buildExtention(String dataType)
    {
        // For example "XML" becomes "xml", and "Text" in any case becomes "txt". dataType must not
        // be null, because toLowerCase is called on it first.
        String ret = dataType.toLowerCase ();
        if ("text".equalsIgnoreCase(dataType))
        { // Text data uses the txt extension.
            ret = "txt";
        }
        return(ret);
    }
    public static File buildTempFromBytes(byte[] data, String dataType)
    {
        // The file suffix comes from buildExtention, so the temporary file's extension matches the
        // type that the submit methods also pass as a separate argument after its path.
        File ret = null;
        setTempRoot();
        try
        {
            String ext = "."+buildExtention(dataType);
            ret = File.createTempFile("isee-", ext, s_tmpRoot);
            FileOutputStream out = new FileOutputStream(ret);
            try
            {
                out.write(data);
            } finally
            {
                out.close();
            }
        } catch (IOException e)
        {
            s_logger.warning("Error creating isee temp file: "+(ret != null ? ret : s_tmpRoot).getAbsolutePath()+" "+e);
            ret = null; 
        }
        return(ret);
    }

    
    
    /**
     * Detected only by whether submitProxiedIncidentExt.cmd is present in bin.
     */
    public boolean isV5Client()
    {
        return(commandPresent(ISEE_SUBMIT_PROXIED_INCIDENT_EXT_CMD));
    }

    public boolean replaceCoreValue(String key, String value)
    {
        // Runs coreConfig.cmd with "-r key value" and reports success as exit status 0; any output
        // is ignored.
        boolean ret = false;
        File cmdFile = buildCmdFile(ISEE_CORE_CONFIG_CMD);
        if (key != null 
            && cmdFile != null && cmdFile.exists())
        {
            // The first argument only labels log messages; the executed command is built from the
            // rest.
            execCmd("getCoreValue", cmdFile.getAbsolutePath(), "-r", key, value);
            ret = (m_exitval == 0);
        } else 
        {
            s_logger.severe("LocalISEE getCoreValue could not find command file: "+(cmdFile != null ? cmdFile.getAbsolutePath() : ""));
        }
        return(ret);
    }    

    
    /**
     * Like replaceCoreValue, but it runs partnerConfig.cmd with "-r key value".
     */
    public boolean replacePartnerValue(String key, String value)
    {
        boolean ret = false;
        File cmdFile = buildCmdFile(ISEE_PARTNER_CONFIG_CMD);
        if (key != null 
            && cmdFile != null && cmdFile.exists())
        {
            execCmd("getCoreValue", cmdFile.getAbsolutePath(), "-r", key, value);
            ret = (m_exitval == 0);
        } else 
        {
            s_logger.severe("LocalISEE getCoreValue could not find command file: "+(cmdFile != null ? cmdFile.getAbsolutePath() : ""));
        }
        return(ret);
    }

    /**
     * Same flow as replaceCoreValue with the "-s" flag in place of "-r"; success is again exit
     * status 0.
     */
    public boolean setCoreValue(String key, String value)
    {
        boolean ret = false;
        File cmdFile = buildCmdFile(ISEE_CORE_CONFIG_CMD);
        if (key != null 
            && cmdFile != null && cmdFile.exists())
        {
            execCmd("getCoreValue", cmdFile.getAbsolutePath(), "-s", key, value);
            ret = (m_exitval == 0);
        } else 
        {
            s_logger.severe("LocalISEE getCoreValue could not find command file: "+(cmdFile != null ? cmdFile.getAbsolutePath() : ""));
        }
        return(ret);
    }    

    
    /**
     * Runs partnerConfig.cmd with "-s key value", succeeding only on exit status 0.
     */
    public boolean setPartnerValue(String key, String value)
    {
        boolean ret = false;
        File cmdFile = buildCmdFile(ISEE_PARTNER_CONFIG_CMD);
        if (key != null 
            && cmdFile != null && cmdFile.exists())
        {
            execCmd("getCoreValue", cmdFile.getAbsolutePath(), "-s", key, value);
            ret = (m_exitval == 0);
        } else 
        {
            s_logger.severe("LocalISEE getCoreValue could not find command file: "+(cmdFile != null ? cmdFile.getAbsolutePath() : ""));
        }
        return(ret);
    }    

  
    
    public boolean submitData(Hashtable propertyFile, byte[] dataFile, String dataType)
    {
        // Runs submitData.cmd with "-p props -d dataFile ext". It returns true only when all
        // inputs are non-null, both temporary files were written and the script exited with 0.
        boolean ret = false;
        File cmdFile = buildCmdFile(ISEE_SUBMIT_DATA_CMD);
        if (propertyFile != null 
                && dataFile != null && dataType != null
                && cmdFile != null && cmdFile.exists())
        {
            File propFile = buildTempFromHash(propertyFile);
            File datFile = buildTempFromBytes(dataFile, dataType);
            try
            {
                // Returning inside the try still runs the finally block, so whichever temporary
                // file was written is removed.
                if (propFile == null || datFile == null) return(ret);  // a temp file could not be written
                execCmd("submitData", cmdFile.getAbsolutePath(), 
                        "-p", propFile.getAbsolutePath(),
                            "-d", datFile.getAbsolutePath(), buildExtention(dataType));
            } finally 
            {
                if (!m_keepTemp)
                {
                    if (propFile != null && propFile.exists())
                    {
                        propFile.delete ();
                    }
                    if (datFile != null && datFile.exists())
                    {
                        datFile.delete ();
                    }
                }
            }
            // Reached only after the script ran, so m_exitval reflects this submission rather than
            // an earlier one.
            ret = (m_exitval == 0);
        
        } else 
        {
            s_logger.severe("LocalISEE submitData Invalid parameters, or ISEE comamnd file not found.");
        }
        return(ret);
    }
    
    public String submitIncident(Hashtable propertyFile, String problemArea, String problemDescription, byte[] dataFile, String dataType)
    {
        // Adds "-a problemArea -pd problemDescription" to the submitData arguments and returns the
        // incident number that extractIncidentNumber parses from stdout. A null area or
        // description makes ProcessBuilder.start throw NullPointerException; execCmd catches it
        // and sets the status to -1, so the result is null.
        String ret = null;
        File cmdFile = buildCmdFile(ISEE_SUBMIT_INCIDENT_CMD);
        if (propertyFile != null 
                && dataFile != null && dataType != null
                && cmdFile != null && cmdFile.exists())
        {
            File propFile = buildTempFromHash(propertyFile);
            File datFile = buildTempFromBytes(dataFile, dataType);
            try 
            {
                if (propFile == null || datFile == null) return(ret);  // a temp file could not be written
                execCmd("submitIncident", cmdFile.getAbsolutePath(), 
                        "-p", propFile.getAbsolutePath(),
                        "-a", problemArea,
                        "-pd", problemDescription,
                        "-d", datFile.getAbsolutePath(), buildExtention(dataType));
            } finally 
            {
                if (!m_keepTemp)
                {
                    if (propFile != null && propFile.exists())
                    {
                        propFile.delete ();
                    }
                    if (datFile != null && datFile.exists())
                    {
                        datFile.delete ();
                    }
                }
            }
            // A non-zero exit returns null even when the script printed something.
            if (m_exitval == 0 && m_output != null)
            {
                ret = extractIncidentNumber(m_output);
            }
        
        } else 
        {
            s_logger.severe("LocalISEE submitIncident Invalid parameters, or ISEE comamnd file not found.");
        }
        return(ret);
    }
  
    
    public String submitIncidentExt(String business, String problemArea, String description, Document xmlFile, Object... dataFiles)
    {
        // dataFiles alternates data bytes and type names. For example (b1, "text", b2, "xml")
        // yields two files, passed as "-d f1.txt txt -d f2.xml xml".
        File cmdFile = buildCmdFile(ISEE_SUBMIT_INCIDENT_EXT_CMD);
        return(handleSubmitIncidentExt("submitIncidentExt", cmdFile, business, problemArea, description, xmlFile, dataFiles));
    }
    
    private String handleSubmitIncidentExt(final String opname, File cmdFile, String business, String problemArea, String description, Document xmlFile, Object... dataFiles)
    {
        // Shared by the direct and proxied extended submissions. The even count only checks
        // pairing: each even slot must hold a byte[] and each odd slot a String, or the casts
        // throw ClassCastException out of this method. An empty dataFiles runs the script with no
        // -d arguments.
        String ret = null;
        if (business != null && description != null
                && xmlFile != null && (dataFiles.length % 2 == 0 )
                && cmdFile != null && cmdFile.exists())
        {
            File propFile = buildTempFromDoc(xmlFile);
            // Every data file is written before the property file is checked, so the finally block
            // must delete them on every return path.
            File[] datFiles = new File[dataFiles.length/2];
            for(int i = 0; i < dataFiles.length; i+= 2)
            {
                datFiles[i/2] = buildTempFromBytes( (byte[]) dataFiles[i], (String) dataFiles[i+1] );
            }
            try 
            {
                // A failed XML write aborts without running the script; the finally block still
                // deletes the data files already written.
                if (propFile == null) return(ret);  // a temp file could not be written
                ArrayList<String> cmds = new ArrayList<String>();
                cmds.add(cmdFile.getAbsolutePath());
                cmds.add("-b"); cmds.add(business);
                cmds.add("-a"); cmds.add(problemArea);
                cmds.add("-pd"); cmds.add(description);
                cmds.add("-p"); cmds.add(propFile.getAbsolutePath());
                for(int i = 0; datFiles != null && i < datFiles.length; i++)
                {
                    // A data file that failed to write aborts the whole submission with null, and
                    // no partial command is run.
                    if (datFiles[i] == null) return(ret);
                    cmds.add("-d"); cmds.add(datFiles[i].getAbsolutePath());
                    // The extension comes from the type at odd slot 2i+1 of the original array,
                    // which is the type paired with datFiles[i].
                    cmds.add(buildExtention((String)dataFiles[(i*2)+1]));
                }
                String[] command = new String[cmds.size()];
                command = cmds.toArray(command);
                        
                execCmd(opname, command);
            } finally 
            {
                if (!m_keepTemp)
                {
                    if (propFile != null && propFile.exists())
                    {
                        propFile.delete ();
                    }
                    for(int i = 0; datFiles != null && i < datFiles.length; i++)
                    {
                        if (datFiles[i] != null && datFiles[i].exists())
                        {
                            datFiles[i].delete ();
                        }
                    }        
                }
            }
            // The incident number comes from extractIncidentNumberExt, unlike the non-extended
            // paths, which use extractIncidentNumber.
            if (m_exitval == 0 && m_output != null)
            {
                ret = extractIncidentNumberExt(m_output);
            }
        
        } else 
        {
            s_logger.severe("LocalISEE "+opname+" Invalid parameters, or ISEE comamnd file not found.");
        }
        return(ret);
    }
  
    
    public static File buildTempFromDoc(Document xmlFile)
    {
        File ret = null;
        setTempRoot();
        try
        {
            // Writes the document with JDOM's compact format and returns null on I/O failure, like
            // the other buildTemp methods.
            ret = File.createTempFile("isee-", ".xml", s_tmpRoot);
            FileOutputStream out = new FileOutputStream(ret);
            XMLOutputter fmt = new XMLOutputter(Format.getCompactFormat());
            try
            {
                fmt.output(xmlFile, out);
            } finally
            {
                out.close();
            }
        } catch (IOException e)
        {
            s_logger.warning("Error creating isee temp file: "+(ret != null ? ret : s_tmpRoot).getAbsolutePath()+" "+e);
            ret = null; 
        }
        return(ret);
    }    
    
    public boolean submitProxiedData(Hashtable propertyFile, Hashtable deviceInfo, Hashtable contactInfo, byte[] dataFile, String dataType)
    {
        // Builds "cmd -p props [-di dev] [-ci contact] -d data ext". The device and contact files
        // are written only when those tables are non-null, and success is exit status 0.
        boolean ret = false;
        File cmdFile = buildCmdFile(ISEE_SUBMIT_PROXIED_DATA_CMD);
        if (propertyFile != null 
                && dataFile != null && dataType != null
                && cmdFile != null && cmdFile.exists())
        {
            File propFile = buildTempFromHash(propertyFile);
            File datFile = buildTempFromBytes(dataFile, dataType);
            File devFile = null;
            File contFile = null;
            try 
            {
                if (propFile == null || datFile == null) return(ret);  // a temp file could not be written
                ArrayList<String> cmds = new ArrayList<String>();
                cmds.add(cmdFile.getAbsolutePath());
                cmds.add("-p"); cmds.add(propFile.getAbsolutePath());
                if (deviceInfo != null)
                {
                    devFile = buildTempFromHash(deviceInfo);
                    // If the device or contact file cannot be written the submission is abandoned,
                    // and the finally block deletes whichever files exist.
                    if (devFile == null) return(ret);
                    cmds.add("-di"); cmds.add(devFile.getAbsolutePath());
                }
                if (contactInfo != null)
                {
                    contFile = buildTempFromHash(contactInfo);
                    if (contFile == null) return(ret);
                    cmds.add("-ci"); cmds.add(contFile.getAbsolutePath());
                }
                cmds.add("-d");  cmds.add(datFile.getAbsolutePath());
                cmds.add(buildExtention(dataType));
                String[] command = new String[cmds.size()];
                command = cmds.toArray(command);

                
                execCmd("submitProxiedData", command);
            } finally 
            {
                    // Each of the four files is checked separately because any of them may be null
                    // after an early return.
                    if (!m_keepTemp)
                    {
                        if (propFile != null && propFile.exists())
                        {
                            propFile.delete ();
                        }
                        if (datFile != null && datFile.exists())
                        {
                            datFile.delete ();
                        }
                        if (devFile != null && devFile.exists())
                        {
                            devFile.delete ();
                        }
                        if (contFile != null && contFile.exists())
                        {
                            contFile.delete ();
                        }
                    }
                }
            ret = (m_exitval == 0);
        
        } else 
        {
            s_logger.severe("LocalISEE submitProxiedData Invalid parameters, or ISEE comamnd file not found.");
        }
        return(ret);
    }
    public String submitProxiedEntitlementIncident(Hashtable propertyFile, Hashtable deviceInfo, Hashtable contactInfo, boolean localTrack, byte[] dataFile, String dataType)
    {
        // Passes null area and description, so neither -a nor -pd is added and the area check in
        // the handler is skipped.
        File cmdFile = buildCmdFile(ISEE_SUBMIT_PROXIED_ENTITLEMENT_CMD);
        return(handleSubmitProxiedIncident("submitProxiedEntitlementIncident", propertyFile, null, null, deviceInfo, contactInfo, localTrack, dataFile, dataType, cmdFile));
    }
    public String submitProxiedIncident(Hashtable propertyFile, String problemArea, String problemDescription, 
                            Hashtable deviceInfo, Hashtable contactInfo, boolean localTrack, byte[] dataFile, String dataType)
    {
        // The only caller whose opname makes the handler require a non-null problemArea and
        // problemDescription.
        File cmdFile = buildCmdFile(ISEE_SUBMIT_PROXIED_INCIDENT_CMD);
        
        return(handleSubmitProxiedIncident("submitProxiedIncident", propertyFile, problemArea, problemDescription, deviceInfo, contactInfo, localTrack, dataFile, dataType, cmdFile));
    }


    /**
     * Handler for normal and entitlment incidents.  The only difference
     * between them is Entitlement incident do not take the -a and -pd options
     */
    private String handleSubmitProxiedIncident(final String opname, Hashtable propertyFile, String problemArea, String problemDescription, 
            Hashtable deviceInfo, Hashtable contactInfo, boolean localTrack, byte[] dataFile, String dataType, File cmdFile)
    {
        // The area and description checks apply only when opname is exactly
        // "submitProxiedIncident"; entitlement and new-installation calls pass without them. With
        // localTrack true and no device or contact info, the argument list is: cmd, -p, props, -a,
        // area, -pd, desc, -k, -d, data, ext.
        String ret = null;
        // Entitlement problemArea, and problemDescription are null;
        if (propertyFile != null 
                && dataFile != null && dataType != null
                && (!"submitProxiedIncident".equals(opname)  || (problemArea != null && problemDescription != null))
                && cmdFile != null && cmdFile.exists())
        {
            // Both required temporary files are written before the try, so its finally can remove
            // them even if the optional ones fail.
            File propFile = buildTempFromHash(propertyFile);
            File datFile = buildTempFromBytes(dataFile, dataType);
            File devFile = null;
            File contFile = null;
            try 
            {
                if (propFile == null || datFile == null) return(ret);  // a temp file could not be written
                ArrayList<String> cmds = new ArrayList<String>();
                cmds.add(cmdFile.getAbsolutePath());
                cmds.add("-p"); cmds.add(propFile.getAbsolutePath());
                if (problemArea != null) {
                    cmds.add("-a"); cmds.add(problemArea);
                } 
                if (problemDescription != null) {
                    cmds.add("-pd"); cmds.add(problemDescription);
                }
                if (deviceInfo != null)
                {
                    devFile = buildTempFromHash(deviceInfo);
                    if (devFile == null) return(ret);
                    cmds.add("-di"); cmds.add(devFile.getAbsolutePath());
                }
                if (contactInfo != null)
                {
                    contFile = buildTempFromHash(contactInfo);
                    if (contFile == null) return(ret);
                    cmds.add("-ci"); cmds.add(contFile.getAbsolutePath());
                }
                if (localTrack)
                {
                    // "-k" is a bare flag with no value, added only when localTrack is true.
                    cmds.add("-k");
                }
                cmds.add("-d");  cmds.add(datFile.getAbsolutePath());
                cmds.add(buildExtention(dataType));
                
                String[] command = new String[cmds.size()];
                command = cmds.toArray(command);
                execCmd(opname, command);
            } finally 
            {
                if (!m_keepTemp)
                {
                    if (propFile != null && propFile.exists())
                    {
                        propFile.delete ();
                    }
       
                    if (datFile != null && datFile.exists())
                    {
                        datFile.delete ();
                    }
                    if (devFile != null && devFile.exists())
                    {
                        devFile.delete ();
                    }
                    if (contFile != null && contFile.exists())
                    {
                        contFile.delete ();
                    }
                }
            }
            // The incident number is extracted only from a successful run; otherwise null is
            // returned.
            if (m_exitval == 0 && m_output != null)
            {
                ret = extractIncidentNumber(m_output);
            }
        
        } else 
        {
            s_logger.severe("LocalISEE "+opname+" Invalid parameters, or ISEE comamnd file not found.");
        }
        return(ret);
    }

    public String submitProxiedIncidentExt(String business, String problemArea, String description, Document xmlFile, Object... dataFiles)
    {
        // Same argument layout as submitIncidentExt, but it uses submitProxiedIncidentExt.cmd,
        // whose presence is also what isV5Client checks.
        File cmdFile = buildCmdFile(ISEE_SUBMIT_PROXIED_INCIDENT_EXT_CMD);
        return(handleSubmitIncidentExt("submitProxiedIncidentExt", cmdFile, business, problemArea, description, xmlFile, dataFiles));
    }

    public String submitProxiedNewInstallation(Hashtable propertyFile, Hashtable deviceInfo, Hashtable contactInfo, boolean localTrack, byte[] dataFile, String dataType)
    {
        // Same argument shape as the entitlement path, with neither -a nor -pd, but a different
        // script and log label.
        File cmdFile = buildCmdFile(ISEE_SUBMIT_PROXIED_NEW_INSTALLATION_CMD);
        return(handleSubmitProxiedIncident("submitProxiedNewInstallation", propertyFile, null, null, deviceInfo, contactInfo, localTrack, dataFile, dataType, cmdFile));
    }

    /**
     * Drains a child process's stdout and stderr into two lists while it runs, so the child is not
     * blocked on a full pipe buffer. The thread polls with ready() and sleeps between passes.
     * stopReading ends the loop and waits for the thread to finish, after which getOut and getErr
     * return the collected lines.
     */
    protected class ReadResultsThread extends Thread
    {
        /**
         * Poll interval in milliseconds; it also bounds how long stopReading waits when it cannot
         * interrupt a pause.
         */
        public static final int READ_SLEEP = 500;
        private Process m_p;
        private ArrayList<String> m_outRes = new ArrayList<String>();
        private ArrayList<String> m_errRes = new ArrayList<String>();
        /**
         * Cleared by stopReading; the loop then exits once neither stream has data ready.
         */
        private boolean m_running = true;
        private String m_op;
        /**
         * Guarded by this; it lets stopReading interrupt the thread only while it is in its pause.
         */
        private boolean m_sleeping = false;
        /**
         * Set under the monitor in the outermost finally, so a waiter in stopReading is woken even
         * when reading threw.
         */
        private boolean m_finished = false;

        public ReadResultsThread(String op, Process p)
        {
            m_op = op;
            m_p = p;
        }

            @Override
        public void run()
        {
            try 
            {
                BufferedReader stdout = null;
                BufferedReader stderr = null;
                try
                {
                    stdout = new BufferedReader(new InputStreamReader(m_p.getInputStream ()));
                    stderr = new BufferedReader(new InputStreamReader(m_p.getErrorStream ()));
                    // After m_running is cleared, the loop still runs while either stream is
                    // ready, which collects output that arrived after the last pass.
                    while (m_running ||  stdout.ready() || stderr.ready())
                    {
                        while(stdout.ready())
                        {
                            m_outRes.add(stdout.readLine());
                        }
                        while(stderr.ready())
                        {
                            m_errRes.add(stderr.readLine());
                        }
                        try 
                        {                    
                            synchronized(this)
                            {
                                m_sleeping = true;
                            }
                            // An interrupt from stopReading is swallowed by the empty catch, and
                            // the loop re-checks its condition at once instead of finishing the
                            // pause.
                            Thread.sleep(READ_SLEEP);
                        } catch (Exception e) {}   
                        finally
                        {
                            synchronized(this)
                            {
                                m_sleeping =false;
                            }
                        }
                    }
                }catch (Exception e)
                {
                    // Other errors are logged with the operation name, and the lines already
                    // collected are kept.
                    if (!(e instanceof InterruptedException))
                    {
                        s_logger.log(Level.SEVERE, m_op +" Error in results thread.", e);
                    }
                } finally 
                {
                    if (stdout != null)
                    {
                        try
                        {
                            stdout.close();
                        } catch (IOException e){}
                        stdout = null;
                    }
                    if (stderr != null)
                    {
                        try
                        {
                            stderr.close();
                        } catch (IOException e){}
                        stderr = null;
                    }
                }
            } finally 
            {
                synchronized(this)
                {
                    m_finished = true;
                    // notifyAll wakes the caller blocked in stopReading's wait loop.
                    this.notifyAll();
                }
            }
        }
     
        /**
         * Stop reading and wait until the reader thread has finished.
         */
        private void stopReading()
        {
            // Runs its body only once, so calling getErr and then getOut waits a single time.
            // execCmd calls it after waitFor, so the child has exited and the remaining output is
            // already in the pipes.
            if (m_running)
            {
	            m_running = false;
	            synchronized(this)
	            {
	                if (m_sleeping )
	                {
	                    // Interrupting only during the pause makes the thread skip the rest of its
	                    // sleep and drain promptly.
	                    interrupt();
	                }
	            }
	            synchronized(this)
	            {
	                try
	                {
			            // Looping on m_finished guards against spurious wakeups; an interrupt of
			            // the waiting thread ends the wait early.
			            while (!m_finished)
			            {
			                wait();
			            }
	                } catch (InterruptedException ignore) {}
	            }
            }
        }
        
        public String[] getOut()
        {
            // Returns null, not an empty array, when nothing was read; the config getters and
            // execCmd's callers check for null.
            String[] ret = null;
            stopReading();
            if (m_outRes.size() > 0)
            {
                ret = new String[m_outRes.size()];
                ret = m_outRes.toArray(ret);
            }
            return(ret);
        }
        
        public String[] getErr()
        {
            // Same as getOut for stderr lines, with null meaning nothing was written.
            String[] ret = null;
            stopReading();
            if (m_errRes.size() > 0)
            {
                ret = new String[m_errRes.size()];
                ret = m_errRes.toArray(ret);
            }
            return(ret);
        }
    }
    
    private String[] execCmd(final String opname, final String... command)
    {
        // command[0] is the script path and the rest are its arguments, passed separately. Returns
        // stdout lines only on exit status 0, otherwise null, and always updates m_exitval,
        // m_output and m_error for the caller to read.
        String[] ret = null;
        try
        {
            ProcessBuilder pb = new ProcessBuilder(command);
            // The working directory is root/bin. If s_rootDir is still null, new File(null, "bin")
            // is the relative path "bin" under the current directory.
            pb.directory(new File(s_rootDir, "bin"));
            Process p = pb.start();
            
                // Start a thread to read the output of the process.
    	        ReadResultsThread res = new ReadResultsThread(opname, p);
    	        // Started before waitFor so output is read while the child runs; without it a
    	        // child writing more than the pipe buffer holds would block, and waitFor would
    	        // never return.
    	        res.start();
                // Wait for ISEE to finish
                p.waitFor(); 
                m_exitval = p.exitValue();
                
                // Report a trouble
                if (m_exitval != 0)
                {
                    StringBuffer msg = new StringBuffer();
                    String endl = System.getProperty("line.separator");
                    msg.append("LocalISEE "+opname+" command returned failure status: "+m_exitval+endl);
                    msg.append("Command: ");
                    for(String arg : command)
                    {
                        // The quotes only make the logged command readable; they do not change how
                        // it was executed. For example, "C:\a b\x.cmd" -g k.
                        boolean space = arg.contains(" ");
                        msg.append(" ");
                        if (space) msg.append("\"");
                        msg.append(arg);
                        if (space) msg.append("\"");
                    }
                    msg.append(endl);
                    // On failure, stdout is kept in m_output as well, so getOutput can show what
                    // the script printed.
                    m_error = res.getErr ();
                    if (m_error != null)
                    {
                        for(String line : m_error)
                        {
                            msg.append("   stderr: "+line+endl);
                        }
                    }
                    m_output = res.getOut();
                    if (m_output != null)
                    {
                        for(String line : m_output)
                        {
                            msg.append("   stdout: "+line+endl);
                        }
                    }
                    s_logger.warning(msg.toString());                    
                }
                else
                {
                    // On success the stderr lines are dropped and m_output mirrors the returned
                    // array, which may be null.
                    ret = res.getOut();
                    m_error = null;
                    m_output = ret;
                }
        } catch (Exception e)
        {
            // The command did not run to its end: no exit status or output of this run
            m_exitval = -1;
            m_output = null;
            m_error = null;
            s_logger.log(Level.SEVERE,"LocalISEE getCoreValue encountered an error", e);
        }
        return(ret);
    }
    
    /**
     * Meaningful only after a command has run; a call that returns early before execCmd leaves the
     * previous status in place.
     */
    public int getExitval()
    {
        return(m_exitval);
    }
    
    /**
     * Always true, because commands run on this host and no connection is kept.
     */
    @Override
    public boolean IsConnected()
    {
        return true;
    }
    
	public boolean isKeepTemp()
	{
		return m_keepTemp;
	}


	/**
     * If this is set to true the temporary files will not be deleted.
     */
	public void setKeepTemp (boolean keepTemp)
	{
		// Read in each submission's finally block, so a change takes effect from the next
		// submission.
		m_keepTemp = keepTemp;
	}



    public static void main (String[] args)
    {
        // RegistryKey.setari is called with an AppRegistry before any RegistryKey is built or
        // isInstalled runs in this method.
        RegistryKey.setari(new AppRegistry());
        RegistryKey key = new RegistryKey("", LocalISEE.ISEE_REGISTRY_KEY);
        RegistryKey key64 = new RegistryKey("", LocalISEE.ISEE_REGISTRY_64_KEY);
        // Prints the root value from each registry view that has it, so both 32-bit and 64-bit
        // installs show.
        if (key != null && key.exists() && key.hasValue(REMOTE_SUPPORT_ROOT) )
        {
            System.out.println(key.getPath() + " = "+ key.getValue(REMOTE_SUPPORT_ROOT).getStringValue() );
        } 
        if (key64 != null && key64.exists() && key64.hasValue(REMOTE_SUPPORT_ROOT) )
        {
            System.out.println(key64.getPath() + " = "+ key64.getValue(REMOTE_SUPPORT_ROOT).getStringValue() );
        }

        System.out.println("isInstalled = "+ isInstalled());
        // Reports which ISEE implementation DefaultISEE.getISEE picks for "localhost", then closes
        // it.
        ISEE ret = DefaultISEE.getISEE("localhost");
        System.out.println("Returned "+ret.getClass().getName());
        if ( ret != null )
        {
            ret.close();
        }
    }

    
    
}
