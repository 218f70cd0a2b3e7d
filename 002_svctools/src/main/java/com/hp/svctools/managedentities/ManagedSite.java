package com.hp.svctools.managedentities;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * A site is a physical location where the managed enitty resides. It is not predetermined and does not always corresponds to
 * a companies public address. The intent is that a user use the CI data record with the same information as the customer address or
 * one the keeps the site individually identifiable. 
 * 
 */
@Entity()
public class ManagedSite {

	/**
	 * Key for the site's own name. All other keys reuse ManagedEntity's CUSTOMER_* tags, so a
	 * site's properties share keys with an entity's customer address.
	 */
	public static final String SITE_NAME_TAG = "SiteName";
	/** The generated id. */
	private int m_id;
	private String m_name;
	private String m_companyName;
	private String m_street;
	private String m_street2;
	private String m_city;
	private String m_state;
	private String m_postalCode;
	private String m_country;

	/**
	 * Hibernate needs a no-argument constructor to create instances when loading rows.
	 */
	public ManagedSite() {		
	}

	/**
	 * @return the city
	 */
	@Basic()
	public String getCity() {
		return m_city;
	}

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.m_city = city;
	}

	/**
	 * @return the company name
	 */
	@Basic()
	public String getCompanyName() {
		return m_companyName;
	}

	/**
	 * @param companyName the companyName to set <br>
	 * <b>Warning:</b> If you move or change the value of this entity, the value will be pushed to all managedentities that have this site.   
	 */
	public void setCompanyName(String companyName) {
		this.m_companyName = companyName;
	}
	/**
	 * @return the country
	 */
	@Basic()
	public String getCountry() {
		return m_country;
	}
	/**
	 * @param country the country to set <br>
	 * <b>Warning:</b> If you move or change the value of this entity, the value will be pushed to all managedentities that have this site.   
	 */
	public void setCountry(String country) {
		this.m_country = country;
	}
	
	/**
	 * @return the postalCode
	 */
	@Basic()
	public String getPostalCode() {
		return m_postalCode;
	}
	/**
	 * @param postalCode the postalCode to set
	 */
	public void setPostalCode(String postalCode) {
		this.m_postalCode = postalCode;
	}
	/**
	 * @return the state
	 */
	@Basic()
	public String getState() {
		return m_state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.m_state = state;
	}
	/**
	 * @return the street
	 */
	@Basic()
	public String getStreet() {
		return m_street;
	}
	/**
	 * @param street the street to set
	 */
	public void setStreet(String street) {
		this.m_street = street;
	}
	
	/**
	 * @return the street2
	 */
	@Basic()
	public String getStreet2() {
		return m_street2;
	}
	/**
	 * @param street2 the street2 to set
	 */
	public void setStreet2(String street2) {
		this.m_street2 = street2;
	}
	
	/**
	 * Delete.
	 */
	public void delete() {
        Session sess = HibernateSessionFactory.currentSession();
        // Each call opens and commits its own transaction on the calling thread's session from
        // HibernateSessionFactory; when it fails, the transaction is rolled back and the session
        // closed, as Hibernate wants a session discarded after an exception.
        Transaction tx = sess.beginTransaction();
        try {
            sess.delete(this);
            tx.commit();
        }
        catch (RuntimeException e) {
            tx.rollback();
            HibernateSessionFactory.closeSession();
            throw e;
        }
	}

	/**
	 * Save.
	 */
	public void save() {
        Session sess = HibernateSessionFactory.currentSession();
        Transaction tx = sess.beginTransaction();
        try {
            sess.save(this);
            tx.commit();
        }
        catch (RuntimeException e) {
            tx.rollback();
            HibernateSessionFactory.closeSession();
            throw e;
        }
	}
	/**
	 * @return the name
	 */
	@Basic()
	public String getName() {
		return m_name;
	}
  
    /**
     * Gets the uID.
     * 
     * @return the uID
     */
    @Transient()
    public String getUID() {
        // Until save assigns the identity value, the id is 0 and this returns "0".
        return Integer.toString(getId());
    }

	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	@Id()
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	public int getId() {
		return m_id;
	}
		
	/**
	 * Sets the id.
	 * 
	 * @param me
	 *            the id to set
	 */
	public void setId(int me) {
		m_id = me;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.m_name = name;
	}
	
	
	public String get(String propName) {
		String ret = null;
		// Keys match case-sensitively; a null or unknown key returns null, the same as an unset
		// field.
		if (SITE_NAME_TAG.equals(propName)) {
			ret = getName();
		}
		else if (ManagedEntity.CUSTOMER_NAME.equals(propName)) {
			ret = getCompanyName();
		}
		else if (ManagedEntity.CUSTOMER_CITY.equals(propName)) {
			ret = getCity();
		}
		else if (ManagedEntity.CUSTOMER_COUNTRY.equals(propName)) {
			ret = getCountry();
		}
		else if (ManagedEntity.CUSTOMER_POSTALCODE.equals(propName)) {
			ret = getPostalCode();
		}
		else if (ManagedEntity.CUSTOMER_STATE.equals(propName)) {
			ret = getState();
		}
		else if (ManagedEntity.CUSTOMER_STREET.equals(propName)) {
			ret = getStreet();
		}
		else if (ManagedEntity.CUSTOMER_STREET2.equals(propName)) {
			ret = getStreet2();
		}
		return ret;
	}
	
	public void set(String propName, String value) {
		// A null or unknown key is ignored without error. CUSTOMER_NAME sets the company name, not
		// the site name.
		if (SITE_NAME_TAG.equals(propName)) {
			setName(value);
		}
		else if (ManagedEntity.CUSTOMER_NAME.equals(propName)) {
			setCompanyName(value);
		}
		else if (ManagedEntity.CUSTOMER_CITY.equals(propName)) {
			setCity(value);
		}
		else if (ManagedEntity.CUSTOMER_COUNTRY.equals(propName)) {
			setCountry(value);
		}
		else if (ManagedEntity.CUSTOMER_POSTALCODE.equals(propName)) {
			setPostalCode(value);
		}
		else if (ManagedEntity.CUSTOMER_STATE.equals(propName)) {
			setState(value);
		}
		else if (ManagedEntity.CUSTOMER_STREET.equals(propName)) {
			setStreet(value);
		}
		else if (ManagedEntity.CUSTOMER_STREET2.equals(propName)) {
			setStreet2(value);
		}

	}


}
