/*
 * Holds two files, a host string and the strings u and p, stored unchanged by the package-private
 * constructor in protected fields for subclasses and the package to read.
 */
package com.hp.svctools.hpsim;

import java.io.File;
import java.net.UnknownHostException;

public class HPSIMUser
{
  protected File m_HPSIMCert = null;
  protected File m_certsFile = null;
  protected String m_HPSIMHost;
  protected String m_u = null;
  protected String m_p = null;
  
  HPSIMUser(File certsFile, String HPSIMHost, File HPSIMCert, String u, String p)
    throws UnknownHostException
  {
    this.m_HPSIMCert = HPSIMCert;
    this.m_certsFile = certsFile;
    this.m_HPSIMHost = HPSIMHost;
    this.m_u = u;
    this.m_p = p;
  }
}
