package com.hp.svctools.managedentities;

import com.hp.svctools.LoggerRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;

/**
 * Configures and provides access to Hibernate sessions,
 * tied to the current thread of execution. Follows the Thread Local Session
 * pattern.
 */
public class HibernateSessionFactory {

    /**
     * Location of hibernate.cfg.xml file. Location should be on the classpath
     * as hibernate tries to load it from there.
     */
    private static String CONFIG_FILE_LOCATION = "/com/hp/svctools/managedentities/hibernate_cfg.xml";
    /**
     * Holds a single instance of Session
     */
    private static final ThreadLocal threadLocal = new ThreadLocal();
    /**
     * The single instance of hibernate configuration
     */
    private static Configuration cfg = null;
    /**
     * The single instance of hibernate SessionFactory
     */
    private static org.hibernate.SessionFactory sessionFactory;

    
    private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.MANAGEDENTITY);
	/**
	 * Selects the annotation based configuration.
	 */
	private static final boolean USE_ANNOTATIONS = true;
    
    /**
     * In some unit tests the schema is regenerated.
     */
	private static boolean s_testClearSchema = false;
    /**
     * Returns the current Hibernate session. If there is no hibernate session
     * associated with the current thread, then a new session is created.
     * 
     * @return A session connected to the ME database.
     * @throws HibernateException
     */
    public static Session currentSession() throws HibernateException {
        // Each thread gets its own Session from this slot. A stored session that was closed
        // elsewhere is replaced rather than returned.
        Session session = (Session) threadLocal.get();
        if (session == null || !session.isOpen()) {
            getSessionFactory(); // Enable lazy loading
            // If building the factory failed, getSessionFactory has thrown, so no null session is
            // stored or returned.
            session = sessionFactory != null ? sessionFactory.openSession()
                    : null;
            threadLocal.set(session);
        }
        return session;
    }

    /**
     * Closes a hibernate session associated with the current thread.
     * 
     * @throws HibernateException
     */
    public static void closeSession() throws HibernateException {
        Session session = (Session) threadLocal.get();
        // The slot is cleared before close, so even if close throws, the thread no longer holds
        // this session.
        threadLocal.set(null);
        if (session != null) {
            session.close();
        }
    }

    /**
     * Don't instantiate HibernateSessionFactory.
     */
    private HibernateSessionFactory() {
    }

    /**
     * Returns the single instance of the direct access to the hibernate
     * database.
     * 
     * @return The single instance of SessionFactory, which allows direct access
     *         to the database.
     */
    public static synchronized SessionFactory getSessionFactory() {
        // After a failed build this stays null, the cause is thrown, and the next call tries again,
        // but with the same cfg, since buildConfig builds it only once.
        if (sessionFactory == null) {
            try {
                buildConfig(); // Pick up the new config, if any
                sessionFactory = cfg.buildSessionFactory();
            } catch (Exception e) {
            	s_logger.log(Level.SEVERE,  "%%%% Error Creating SessionFactory %%%%", e);
            	throw new HibernateException("Error Creating SessionFactory", e);
            }
        }
        return sessionFactory;
    }

    /**
     * Lazily initializes hibernate.
     * 
     * @return A configuration with the annotated POJO classes loaded.
     */
    private static synchronized Configuration buildConfig() {
        if (cfg == null) {
            // cfg is assigned before the schema steps below because dropSchema and createSchema
            // call buildConfig again and must get this instance back instead of recursing.
            cfg = new AnnotationConfiguration();
            cfg.configure(CONFIG_FILE_LOCATION); // Loads the POJO classes from the config file
        	// The URL from ManagedEntityFactory overrides any URL in the config file; null falls
        	// back to the local HSQLDB server database.
        	String dbURL = ManagedEntityFactory.getDbURL();
        	if (dbURL == null) {
        		dbURL = "jdbc:hsqldb:hsql://localhost/me";
        	}
            cfg.setProperty("hibernate.connection.url", dbURL);
            // The schema reset happens only on the first build, so setTestClearSchema(true) must
            // be called before any session or factory is requested.
            if (s_testClearSchema) {
            	dropSchema();
            	createSchema();
            }
        }
        return cfg;
    }

    /**
     * Build the schema from the persistent beans. Set the testClearSchema flag to true if you want to
     * drop and create the schema when this session factory is created.
     */
	public static void createSchema() {
		try {
			Configuration cfg = buildConfig();
			Connection conn = createConnection(cfg);
			try {
				SchemaExport exp = new SchemaExport(cfg, conn);
				// create(false, true) runs the DDL against the connection without printing the script;
				// drop below passes true and prints it as well.
				exp.create(false, true);
			}
			finally {
				conn.close();
			}
		}
		catch (Exception e) {
			s_logger.log(Level.SEVERE,  "%%%% Error Creating schema %%%%", e);
		}
	}
    
	/**
	 * Drop the schema of the persistent beans. Set the testClearSchema flag to true if you want to
	 * drop and create the schema when this session factory is created.
	 */
	public static void dropSchema() {
		try {
			Configuration cfg = buildConfig();
			Connection conn = createConnection(cfg);
			try {
				SchemaExport exp = new SchemaExport(cfg, conn);
				exp.drop(true, true);
			}
			finally {
				conn.close();
			}
		}
		catch (Exception e) {
			s_logger.log(Level.SEVERE,  "%%%% Error Dropping schema %%%%", e);
		}
	}
	
	/**
	 * Create a database connection. Hibernate does not need the connection, but the tool does.
	 * @return conn
	 * @throws SQLException
	 */
	private static Connection createConnection(Configuration cfg) throws SQLException {
		Connection conn = null;
		try {
			// Just so the jdbc drivers are loaded
			Class.forName("org.hsqldb.jdbcDriver");
			String dburl = cfg.getProperty("hibernate.connection.url");
			// The URL is read back from cfg, so it is the same one the session factory uses. On
			// failure this logs and throws, so it never returns null.
			conn = DriverManager.getConnection(dburl, "sa", ""); // Requires the sqldb impl jar
		}
		catch (Exception e) {
			s_logger.log(Level.SEVERE,  "%%%% Error creating a database connection %%%%", e);
			throw new SQLException("Error creating a database connection", e);
		}
		return conn;
	}

	public static boolean isTestClearSchema() {
		return s_testClearSchema;
	}

	public static void setTestClearSchema(boolean testClearSchema) {
		s_testClearSchema = testClearSchema;
	}
}
