/*
 * Defines the managed-entity properties (business, CCAT, central server, legacy system flag and
 * version) as views over PropertyDefinitions items in the ManagedEntityDetails group.
 * ISEEProperties.Item reads several of these tags from entities. Static helpers map a tag or
 * constant name back to a constant.
 */
package com.hp.svctools.schema;

public interface ManagedEntityDetails {

	static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.ManagedEntityDetails;
	static final String S_TAG_DELIMITER = "_";
	static final String S_LABEL_DELIMITER = " ";

	public enum Property  {
		Business (
			PropertyDefinitions.Item.Business),
			
		CCAT (
			PropertyDefinitions.Item.CCAT),
			
		CentralServer (
			PropertyDefinitions.Item.CentralServer),
			
		LegacypmCompaqSystem (
			PropertyDefinitions.Item.LegacypmCompaqSystem),
		
		/**
		 * Version is the only constant built with concatenation. Its tag is the group tag, then
		 * "_", then the item's tag, and its label joins the group and item labels with a space.
		 * This keeps it distinct from PartDetails.Property.Version, which uses the bare item tag.
		 */
		Version (
			PropertyDefinitions.Item.Version, true);

		private final PropertyDefinitions.Item m_pdef;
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
			return ((m_concatenate == true ? (S_GROUP.tag() + S_TAG_DELIMITER) : "") + m_pdef.tag());
		}

		public final String label() {
			return ((m_concatenate == true ? (S_GROUP.label() + S_LABEL_DELIMITER) : "") + m_pdef.label());
		}

		public final PropertyDefinitions getPD() {
			return new PropertyDefinitions(tag(), label());
		}

	    /**
	     * Compares against the computed tag, so Version is found only by its prefixed form, never
	     * by the item's bare tag.
	     */
	    static public Property findByTagValue(String tagValue) {
	       if ( tagValue != null ) {
		      for ( Property n : Property.values() )
		      	 if( n.tag().equals(tagValue) )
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
	     * Falls back to the constant name, so "Version" finds Version even though its tag carries
	     * the group prefix.
	     */
	    static public Property find(String name) {
		    Property rv = Property.findByTagValue(name);
		    if ( rv == null) {
		    	rv = Property.findByPropertyName(name);
		    }

		    return rv;
		}
	}
}
