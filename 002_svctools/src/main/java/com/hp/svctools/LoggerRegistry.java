package com.hp.svctools;

import java.util.Enumeration;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggerRegistry {
	/**
	 * All names share this prefix, so one setting for "com.hp.svctools" in the logging
	 * configuration reaches every logger below it.
	 */
	private static final String PREFIX = "com.hp.svctools.";
	
	/*
	 * Public registry of logger names
	 */
	public static final String SIDLOGGER = PREFIX + "SIDBUILDER" ;
	public static final String WCCPROXY = PREFIX + "WCCPROXY" ;
	public static final String ISEE = PREFIX + "ISEE" ;
	public static final String MC3 = PREFIX + "MC3" ;
	public static final String SNMP = PREFIX + "SNMP" ;
	public static final String UTIL = PREFIX + "UTIL" ;
	public static final String MANAGEDENTITY = PREFIX + "MANAGEDENTITY" ;
	public static final String HIBERNATE = PREFIX + "HIBERNATE" ;
	public static final String WBEM_ENGINE = PREFIX + "WBEM" ;
	public static final String HPSIM = PREFIX + "HPSIM" ;
	
	/**
	 * Get a logger. This indirection gives us one place to achieve
	 * consistency of logging.
	 */
	public static Logger getLogger( String name) {
		// Logger.getLogger returns the same instance for the same name, so every caller with one
		// name shares its level and handlers.
		return Logger.getLogger( name) ;
	}
	
	/**
	 * Write the list of known loggers to System.out
	 */
	public static void dumpLoggers() {
		LogManager logManager = LogManager.getLogManager() ;
		System.out.println( "consoleLevel: " + 
				logManager.getProperty( "java.util.logging.ConsoleHandler.level"));
		// Lists only loggers created and registered with the LogManager so far.
		Enumeration<String> loggers = logManager.getLoggerNames() ;
		while( loggers.hasMoreElements()) {
			System.out.println( loggers.nextElement());
		}
	}
}
