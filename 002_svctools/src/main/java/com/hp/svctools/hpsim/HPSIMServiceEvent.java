/*
 * Registers a fixed service-event5 event type on HPSIM, uploads an XSL file into HPSIM's config
 * directory, and adds or modifies service events through an HPSIMEndpoint. The endpoint, paths,
 * cached type and logon token are static and shared by all instances; the constructor overwrites
 * them and calls init. init repeats the type registration and the XSL upload whenever the
 * endpoint's logon token differs from the cached one, and a failure clears the token so the next
 * addServiceEvent retries. Events are printed to standard output after an add, before a modify,
 * and before rethrowing when an add fails.
 */
package com.hp.svctools.hpsim;

import com.hp.mx.soap.v5_1.client.MxpiEvent;
import com.hp.mx.soap.v5_1.client.MxpiEventType;
import com.hp.svctools.LoggerRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.rpc.ServiceException;

public class HPSIMServiceEvent
{
  public static final String HPSIMSERVICEEVENTNAME = "service-event5";
  private static final String HPSIMSERVICEEVENTCATEGORY = "HP Service Events";
  private static final String HPSIMSERVICEEVENTHandler = "com.hp.mx.portal.alerts.handlers.ServiceEventDisplayHandler";
  private static final String HPSIMSERVICEEVENTLONGDESC = "This event will be sent any time a service incident is reported. A service incident is generated when it is determined that a serviceable event has occurred based upon analysis of system-initiated events. User Action: Refer to the Recommended Action under the event details section.";
  private static final String HPSIMSERVICEEVENTSHORTDESC = "A Service Incident has been reported (Type 4).";
  /**
   * Template registered whenever the server's definition is missing, does not match, or cannot be
   * read; it is filled in by the static block when the class loads.
   */
  private static final MxpiEventType s_serviceEventType = new MxpiEventType();
  private static final String s_xslName = "HPSIMServiceEvent.xsl";
  
  static
  {
    s_serviceEventType.setCategory(HPSIMSERVICEEVENTCATEGORY);
    s_serviceEventType.setEventTypeID(HPSIMSERVICEEVENTNAME);
    s_serviceEventType.setHandler(HPSIMSERVICEEVENTHandler);
    s_serviceEventType.setLang("en");
    s_serviceEventType.setLongDescription(HPSIMSERVICEEVENTLONGDESC);
    s_serviceEventType.setShortDescription(HPSIMSERVICEEVENTSHORTDESC);
  }
  
  private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.HPSIM);
  private static HPSIMEndpoint s_hpsimEndpoint = null;
  /**
   * Caches the server's definition once fetched; while it is non-null, createHpsimServiceEventType
   * skips all checks, even after a new logon token.
   */
  private static MxpiEventType s_hpsimServiceEvent = null;
  private static File s_xslSource = null;
  private static File s_hpsimConfigPath = null;
  private static File s_hpsimRoot = null;
  /**
   * Token of the session for which setup last completed; reset to empty when setup fails.
   */
  private static String s_logonToken = "";
  
  public HPSIMServiceEvent(HPSIMEndpoint hpsimEndpoint, File hpsimRoot, File xslSource)
  {
    s_hpsimEndpoint = hpsimEndpoint;
    s_xslSource = xslSource;
    s_hpsimRoot = hpsimRoot;
    init();
  }
  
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
        String cToken = s_hpsimEndpoint.getLogonToken();
        // Setup runs only when the session token has changed, so repeated calls within one session
        // do no remote work.
        if (!cToken.equals(s_logonToken))
        {
          // Like the cached type, the config directory is resolved only once and kept across
          // sessions.
          if (s_hpsimConfigPath == null) {
            if (s_hpsimRoot != null) {
              s_hpsimConfigPath = new File(s_hpsimRoot, "config");
            } else {
              s_hpsimConfigPath = new File(s_hpsimEndpoint.getPath("CONFIG_PATH"));
            }
          }
          createHpsimServiceEventType();
          
          uploadXsl();
          
          // Stored only after both the type registration and the XSL upload succeed; an exception
          // skips this and the catch clears the token.
          s_logonToken = cToken;
        }
      }
      catch (Exception e)
      {
        s_logonToken = "";
        s_logger.log(Level.SEVERE, "HPSIM service event init", e);
      }
    }
  }
  
  /**
   * Builds a multi-line text of the event's fields; a non-null noticeId replaces
   * event.getNoticeID(), which lets the caller show the id returned by addEvent.
   */
  private static String dump(String header, MxpiEvent event, String messageId, String noticeId)
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append(messageId + " " + header + "\n");
    if (noticeId == null) {
      sb.append("NoticeID =" + event.getNoticeID() + "\n");
    } else {
      sb.append("NoticeID =" + noticeId + "\n");
    }
    sb.append("EventState = " + event.getEventState() + "\n");
    sb.append("EventTypeString = " + event.getEventTypeString() + "\n");
    sb.append("EventSeverity = " + event.getEventSeverity() + "\n");
    sb.append("EventSeverityString = " + event.getEventSeverityString() + "\n");
    sb.append("DeviceName = " + event.getDeviceName() + "\n");
    sb.append("DeviceKey = " + event.getDeviceKey() + "\n");
    sb.append("EventTime = " + event.getEventTime() + "\n");
    sb.append("FullDNSName = " + event.getFullDNSName() + "\n");
    sb.append("RemoteIdentifier = " + event.getRemoteIdentifier() + "\n");
    sb.append("RemoteStatus = " + event.getRemoteStatus() + "\n");
    sb.append("RemoteSource = " + event.getRemoteSource() + "\n");
    sb.append("RelatedSIMEventId = " + event.getRelatedSIMEventId() + "\n");
    sb.append("ExtendedXMLData = " + event.getExtendedXMLData() + "\n");
    
    return sb.toString();
  }
  
  public static String addServiceEvent(MxpiEvent event, String messageId)
    throws Exception
  {
    String rval = "";
    // Captured before the event is changed so that a failure prints the event as the caller passed
    // it.
    String sb = dump("addServiceEvent", event, messageId, null);
    try
    {
      if ((s_hpsimEndpoint != null) && (s_hpsimEndpoint.isConnected()))
      {
        // Called on every add so a new session re-registers the type and the XSL first; init
        // catches and logs its own exceptions.
        init();
        if (event.getDeviceKey() == 0) {
          event.setDeviceKey(createHpsimOOS(event.getDeviceName()));
        }
        // The type string is overwritten, so every event added here uses the registered
        // service-event5 type whatever the caller set.
        event.setEventTypeString(HPSIMSERVICEEVENTNAME);
        // The returned id is converted to a string; when the endpoint is missing or disconnected
        // the method returns "" without adding anything.
        rval = String.valueOf(s_hpsimEndpoint.addEvent(event));
        
        System.out.println(dump("addServiceEvent", event, messageId, rval));
      }
    }
    catch (Exception e)
    {
      // The pre-change dump is printed and the same exception is rethrown to the caller.
      System.out.println(sb);
      throw e;
    }
    return rval;
  }
  
  /**
   * Unlike addServiceEvent, this neither runs init nor sets the type string, and it does nothing
   * when the endpoint is missing or disconnected.
   */
  public static void updateServiceEvent(MxpiEvent event, String messageId)
    throws Exception
  {
    System.out.println(dump("modifyServiceEvent", event, messageId, null));
    if ((s_hpsimEndpoint != null) && (s_hpsimEndpoint.isConnected()))
    {
      s_hpsimEndpoint.modifyEvent(event);
    }
  }
  
  private static void createHpsimServiceEventType()
    throws Exception
  {
    try
    {
      if (s_hpsimServiceEvent == null)
      {
        s_hpsimServiceEvent = s_hpsimEndpoint.getEventType(HPSIMSERVICEEVENTNAME);
        if (s_hpsimServiceEvent != null)
        {
          boolean shortDescriptionOk = s_hpsimServiceEvent.getShortDescription().equals(HPSIMSERVICEEVENTSHORTDESC);
          boolean longDescriptionOk = s_hpsimServiceEvent.getLongDescription().equals(HPSIMSERVICEEVENTLONGDESC);
          
          // Either HP Service Events or hpmxObject is accepted as the category.
          boolean catagoryOk = (s_hpsimServiceEvent.getCategory().equals(HPSIMSERVICEEVENTCATEGORY)) || (s_hpsimServiceEvent.getCategory().equals("hpmxObject"));
          if ((!shortDescriptionOk) || (!longDescriptionOk) || (!catagoryOk))
          {
            s_hpsimEndpoint.addEventType(s_serviceEventType, true);
            // Reasons are appended in order, e.g. a differing long description alone gives
            // "longDescription mis-match ".
            String reason = "";
            if (!shortDescriptionOk) {
              reason = "shortDescription mis-match ";
            }
            if (!longDescriptionOk) {
              reason = reason + "longDescription mis-match ";
            }
            if (!catagoryOk) {
              reason = reason + "catagory mis-match expected HP Service Events found " + s_hpsimServiceEvent.getCategory();
            }
            s_logger.log(Level.INFO, "Overwrote HPSIM service event because " + reason);
          }
          else
          {
            s_logger.log(Level.INFO, "HPSIM service event definition is valid");
          }
        }
        else
        {
          s_hpsimEndpoint.addEventType(s_serviceEventType, true);
          s_logger.log(Level.INFO, "Created HPSIM service event");
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, from the lookup or from comparing the fetched definition's fields, leads to
      // registering the template; if that call fails too, the exception reaches init.
      s_hpsimEndpoint.addEventType(s_serviceEventType, true);
      s_logger.log(Level.INFO, "Created HPSIM service event");
    }
  }
  
  private static int createHpsimOOS(String oos)
  {
    int rval = 0;
    return rval;
  }
  
  /**
   * Removes the type on the server by name but leaves the cached definition in
   * s_hpsimServiceEvent, so createHpsimServiceEventType will not add it again in this process.
   */
  protected void removeHpsimServiceEventType()
    throws Exception, MalformedURLException, ServiceException
  {
    s_hpsimEndpoint.removeEventType(HPSIMSERVICEEVENTNAME);
  }
  
  /**
   * Same delete-then-upload sequence as for the task files, but the target name is always
   * HPSIMServiceEvent.xsl whatever the source file is called; read and upload errors propagate to
   * init.
   */
  private static boolean uploadXsl()
    throws Exception
  {
    boolean rval = false;
    if ((s_hpsimConfigPath != null) && (s_xslSource.exists()))
    {
      // E.g. a config directory of C:\sim\config gives C:\sim\config\HPSIMServiceEvent.xsl.
      String filePath = s_hpsimConfigPath.getCanonicalFile() + "\\" + s_xslName;
      BufferedReader in = new BufferedReader(new FileReader(s_xslSource));
      String data = null;
      Vector<String> vdata = new Vector();
      try
      {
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
        s_hpsimEndpoint.hpsimExec("Del \"" + filePath + "\"");
      }
      catch (Exception e)
      {
        s_logger.log(Level.FINEST, filePath + "doesn't exist");
      }
      s_hpsimEndpoint.uploadText(filePath, fileContent);
      s_logger.log(Level.INFO, "HPSIMServiceEvent.xsl uploaded to HPSIM");
      rval = true;
    }
    else if (s_hpsimEndpoint.isConnected())
    {
      if (s_hpsimConfigPath == null) {
        s_logger.log(Level.SEVERE, "XSL Destination path undefined");
      }
      if (!s_xslSource.exists()) {
        s_logger.log(Level.SEVERE, "XSL source path undefined");
      }
    }
    return rval;
  }
}
