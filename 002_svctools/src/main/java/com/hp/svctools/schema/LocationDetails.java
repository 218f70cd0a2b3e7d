/*
 * Maps location fields (phone number, postal address parts and time zone) onto shared
 * PropertyDefinitions items under the Location group. Each Property constant takes its tag and
 * label from its item, optionally prefixed by the group. Static helpers resolve a string back to a
 * constant.
 */
package com.hp.svctools.schema;

public interface LocationDetails {

	static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.Location;
	static final String S_TAG_DELIMITER = "_";
	static final String S_LABEL_DELIMITER = " ";

	public enum Property  {
		PhoneNumber (
			PropertyDefinitions.Item.PhoneNumber),

		PostalLocation (
			PropertyDefinitions.Item.PostalLocation),

		PostalStreet (
			PropertyDefinitions.Item.PostalStreet),

		PostalTown (
			PropertyDefinitions.Item.PostalTown),

		PostalState (
			PropertyDefinitions.Item.PostalState),

		PostalCountry (
			PropertyDefinitions.Item.PostalCountry),

		PostalCode (
			PropertyDefinitions.Item.PostalCode),

		Timezone (
			PropertyDefinitions.Item.Timezone);

		private final PropertyDefinitions.Item m_pdef;
		/**
		 * When true, tag() and label() put the group's tag or label plus a delimiter in front. No
		 * constant here passes true, so every tag and label is the item's own.
		 */
		private final boolean m_concatenate;

		private Property(PropertyDefinitions.Item pdef) {
			m_pdef = pdef;
			m_concatenate = false;
		}

		private Property(PropertyDefinitions.Item pdef, boolean isConcatenate) {
			m_pdef = pdef;
			m_concatenate = isConcatenate;
		}

		public final String tag() {
			return  ((m_concatenate == true ? (S_GROUP.tag() + LocationDetails.S_TAG_DELIMITER) : "") + m_pdef.tag());
		}

		public final String label() {
			return  ((m_concatenate == true ? (S_GROUP.label() + LocationDetails.S_LABEL_DELIMITER) : "") + m_pdef.label());
		}

		public final PropertyDefinitions getPD() {
			return  new PropertyDefinitions(tag(), label());
		}

	    /**
	     * Recomputes each constant's tag and compares them in declaration order; null or no match
	     * yields null.
	     */
	    static public Property findByTagValue(String tagValue) {
	       if ( tagValue != null ) {
		      for ( Property n : Property.values() )
		      	 if( n.tag().equals( tagValue ) )
				    return n;
	       }
		   return null;
		}

	    static public Property findByPropertyName(String propertyName) {
		    if ( propertyName != null ) {
			   for ( Property n : Property.values() )
			      if ( n.name().equals(propertyName ) )
				     return n;
		    }
		    return null;
		}

	    /**
	     * Tries the tag first and then the constant name, so a tag match wins over a name match;
	     * null input yields null.
	     */
	    static public Property find(String name) {
		    Property rv = Property.findByTagValue(name);
		    if ( rv == null)
		    	rv = Property.findByPropertyName(name);

		    return rv;
		}
	}
}
