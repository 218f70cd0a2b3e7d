package com.hp.svctools.managedentities;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Representation of a single contact known to ManagedEntityFactory.
 */
@Entity()
public class ManagedContact {
	/** The generated id. */
	private int m_id;
	/** The contact name. */
	private String m_name;
	/** The phone number. */
	private String m_phone;
	/** The alternate phone number. */
	private String m_altPhone;
	/** The available times of contact. */
	private String m_contactHours;
	
	/** The email address. */
	private String m_email;
	/** The language. */
	private String m_language;
	
	/**
	 * Instantiates a new managed contact.
	 */
	public ManagedContact() {
		
	}
	
    /**
     * Gets the language.
     *
     * @return the language
     */
    public String getLanguage() {
    	return m_language;
    }
    
    /**
     * Gets the alt phone.
     *
     * @return the alt phone
     */
    public String getAltPhone() {
    	return m_altPhone;
    }
    
    /**
     * Gets the contact hours.
     *
     * @return the contact hours
     */
    public String getContactHours() {
    	return m_contactHours;
    }
    
    /**
     * Sets the language.
     *
     * @param in the language
     */
    public void setLanguage(String in) {
    	m_language = in;
    }
    
    /**
     * Sets the alt phone.
     *
     * @param in the alt phone
     */
    public void setAltPhone(String in) {
    	m_altPhone = in;
    }
    
    /**
     * Sets the contact hours.
     *
     * @param in the contact hours
     */
    public void setContactHours(String in) {
    	m_contactHours = in;
    }
	
	/**
	 * Gets the email.
	 *
	 * @return the email
	 */
	public String getEmail() {
		return m_email;
	}

	/**
	 * Sets the email.
	 *
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		m_email = email;
	}

	/**
	 * Gets the id.
	 * 
	 * @return the id
	 */
	@Id()
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	public int getId() {
		// With @Id on this getter, Hibernate maps the entity through its getter and setter pairs
		// rather than the m_ fields, which is why getUID must be @Transient.
		return m_id;
	}
		
    /**
     * Gets the uID.
     *
     * @return the uID
     */
    @Transient
    public String getUID() {
        // The id is 0 until save assigns the identity value, so an unsaved contact reports "0".
        return Integer.toString(getId());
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
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * Sets the name.
	 *
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.m_name = name;
	}
	
	/**
	 * Gets the phone.
	 *
	 * @return the phone
	 */
	public String getPhone() {
		return m_phone;
	}
	
	/**
	 * Sets the phone.
	 *
	 * @param phone the phone to set
	 */
	public void setPhone(String phone) {
		this.m_phone = phone;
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
	 * Set.
	 *
	 * @param propName the prop name
	 * @param value the value
	 */
	public void set(String propName, String value) {
		// Keys are the ManagedEntity contact tags, matched case-sensitively. The constants are on
		// the left, so a null propName matches nothing; unknown keys are ignored.
		if (ManagedEntity.CONTACT.equals(propName)) {
			setName(value);
		}
		else if (ManagedEntity.ALT_PHONE.equals(propName)) {
			setAltPhone(value);
		}
		else if (ManagedEntity.AVAILABILITY.equals(propName)) {
			setContactHours(value);
		}
		else if (ManagedEntity.PHONE.equals(propName)) {
			setPhone(value);
		}
		else if (ManagedEntity.EMAIL.equals(propName)) {
			setEmail(value);
		}
		else if (ManagedEntity.LANGUAGE.equals(propName)) {
			setLanguage(value);
		}

	}
	
	/**
	 * Get.
	 *
	 * @param propName the prop name
	 * @return the string
	 */
	public String get(String propName) {
		// An unknown key returns null, the same as a known but unset one.
		String ret = null;
		if (ManagedEntity.CONTACT.equals(propName)) {
			ret = getName();
		}
		else if (ManagedEntity.ALT_PHONE.equals(propName)) {
			ret = getAltPhone();
		}
		else if (ManagedEntity.AVAILABILITY.equals(propName)) {
			ret = getContactHours();
		}
		else if (ManagedEntity.PHONE.equals(propName)) {
			ret = getPhone();
		}
		else if (ManagedEntity.EMAIL.equals(propName)) {
			ret = getEmail();
		}
		else if (ManagedEntity.LANGUAGE.equals(propName)) {
			ret = getLanguage();
		}

		return ret;
	}

    /**
     * One line.
     *
     * @return the string
     */
    public String oneLine() {
    	StringBuffer ret = new StringBuffer();
    	// The name is appended even when null, giving "null". Example: name "Desk", phone "555"
    	// and nothing else gives "Desk phone: 555".
    	ret.append(m_name);
    	if (m_phone != null) {
    		ret.append(" phone: ");
    		ret.append(m_phone);
    	}
    	if (m_email != null) {
    		ret.append(" email: ");
    		ret.append(m_email);
    	}
       	if (m_contactHours != null) {
       		ret.append(" Contact Hours: ");
       		ret.append(m_contactHours);
       	}

    	if (m_altPhone != null) {
    		ret.append(" Alternate Phone: ");
    		ret.append(m_altPhone);
    	}
    	if (m_language != null) {
    		ret.append(" Preferred Language: ");
    		ret.append(m_language);
    	}
    	return ret.toString();
    }
    
	/**
	 * Overrides Object.toString().
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// This gives Object's class@hash form; oneLine gives the readable text.
		return super.toString();
	}

}
