/*
 * Copies a filter XML file and a task XML file from local disk into the HPSIM setup directory
 * through an HPSIMEndpoint, then runs mxconfigrefresh so HPSIM reloads its configuration. All
 * state lives in static fields, so each constructor call overwrites the endpoint, root and file
 * settings shared by every instance and then runs init. init resolves the setup directory once and
 * logs, rather than throws, any exception from the upload path. Each upload first deletes the
 * remote file, ignoring failure, then writes the local file's lines.
 */
package com.hp.svctools.hpsim;

import com.hp.svctools.LoggerRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HPSIMEventDelivery
{
  private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.HPSIM);
  private static HPSIMEndpoint s_hpsimEndpoint = null;
  private static File s_filterXML = null;
  private static File s_taskXML = null;
  /**
   * Resolved only while null, so a later constructor call with a different root or endpoint keeps
   * the first directory.
   */
  private static File s_hpsimSetupPath = null;
  private static File s_hpsimRoot = null;
  
  public HPSIMEventDelivery(HPSIMEndpoint hpsimEndpoint, File hpsimRoot, File filterXML, File taskXML)
  {
    s_hpsimEndpoint = hpsimEndpoint;
    s_hpsimRoot = hpsimRoot;
    s_filterXML = filterXML;
    s_taskXML = taskXML;
    init();
  }
  
  /**
   * The logger is replaced only when non-null; the handler goes to whichever logger is current, so
   * a null logger with a handler attaches it to the registry logger.
   */
  protected static void setLogger(Logger logger, Handler handler)
  {
    if (logger != null) {
      s_logger = logger;
    }
    if (handler != null) {
      s_logger.addHandler(handler);
    }
  }
  
  private static void init()
  {
    if (s_hpsimEndpoint != null) {
      try
      {
        if (s_hpsimSetupPath == null) {
          if (s_hpsimRoot != null) {
            s_hpsimSetupPath = new File(s_hpsimRoot, "setup");
          } else {
            s_hpsimSetupPath = new File(s_hpsimEndpoint.getPath("SETUP_PATH"));
          }
        }
        uploadTaskXML();
      }
      catch (Exception e)
      {
        s_logger.log(Level.SEVERE, "HPSIM event Delivery init", e);
      }
    }
  }
  
  private static void uploadFile(File destinationRoot, File file)
    throws Exception
  {
    String fileName = file.getName();
    String filePath = destinationRoot.getCanonicalFile() + "\\" + fileName;
    BufferedReader in = new BufferedReader(new FileReader(file));
    String data = null;
    Vector<String> vdata = new Vector();
    try
    {
      // readLine drops line terminators, so the file is passed to uploadText as an array of lines.
      while ((data = in.readLine()) != null) {
        vdata.add(data);
      }
    }
    finally
    {
      in.close();
    }
    String[] fileContent = new String[vdata.size()];
    for (int i = 0; i < vdata.size(); i++) {
      fileContent[i] = vdata.elementAt(i);
    }
    try
    {
      // A failed delete, such as when the file is not there yet, is logged at FINEST and the
      // upload still goes ahead.
      s_hpsimEndpoint.hpsimExec("Del \"" + filePath + "\"");
    }
    catch (Exception e)
    {
      s_logger.log(Level.FINEST, filePath + " doesn't exist");
    }
    s_hpsimEndpoint.uploadText(filePath, fileContent);
    s_logger.log(Level.INFO, fileName + " uploaded to HPSIM");
  }
  
  private static boolean uploadTaskXML()
    throws Exception
  {
    boolean rval = false;
    // Both files are uploaded only when the setup path is known and both local files exist; the
    // method returns true only if the refresh command then succeeds.
    if ((s_hpsimSetupPath != null) && (s_filterXML.exists()) && (s_taskXML.exists()))
    {
      uploadFile(s_hpsimSetupPath, s_filterXML);
      uploadFile(s_hpsimSetupPath, s_taskXML);
      try
      {
        s_hpsimEndpoint.hpsimExec("mxconfigrefresh");
        rval = true;
      }
      catch (Exception e)
      {
        // Refresh failures are logged only when isvalidException judges them real; in both cases
        // the result stays false.
        if (isvalidException(e)) {
          s_logger.log(Level.SEVERE, "HPSIM config refresh failed");
        }
      }
    }
    else if (s_hpsimEndpoint.isConnected())
    {
      if (s_hpsimSetupPath == null) {
        s_logger.log(Level.SEVERE, "HPSIM setup destination path undefined");
      }
      if (!s_filterXML.exists()) {
        s_logger.log(Level.SEVERE, "HPSIM filterXML path undefined");
      }
      if (!s_taskXML.exists()) {
        s_logger.log(Level.SEVERE, "HPSIM taskXML path undefined");
      }
    }
    return rval;
  }
  
  // An exec failure with no output and exit code 0 is not treated as a real error
  private static boolean isvalidException(Exception e)
  {
    // The exception text is searched for stdout, stderr and exitcode sections through getXMLData,
    // and each is reduced to its value by getData.
    boolean rval = true;
    String estr = e.toString();
    
    String stdout = HPSIMEndpoint.getXMLData(estr, "stdout");
    String stderr = HPSIMEndpoint.getXMLData(estr, "stderr");
    String exitcode = HPSIMEndpoint.getXMLData(estr, "exitcode");
    if ((getData(stdout).length() == 0) && (getData(stderr).length() == 0) && (getData(exitcode).equals("0")))
    {
      rval = false;
    }
    return rval;
  }
  
  /**
   * Returns the trimmed text after the first "=", e.g. "exitcode = 0 " gives "0"; null, text
   * without "=", or "=" at index 0 such as "=5" give "".
   */
  private static String getData(String s)
  {
    String rval = "";
    if (s != null)
    {
      int i = s.indexOf("=");
      if (i > 0) {
        rval = s.substring(i + 1).trim();
      }
    }
    return rval;
  }
}
