/*
 * Describes part attributes (description, manufacturer, numbers, type and version) as properties
 * of the Bundle group, each backed by a PropertyDefinitions item. Tag and label come straight from
 * the item because no constant requests the group prefix. Static lookups turn a tag or constant
 * name back into a constant.
 */
package com.hp.svctools.schema;

public interface PartDetails {

	static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.Bundle;
	static final String S_TAG_DELIMITER = "_";
	static final String S_LABEL_DELIMITER = " ";

	public enum Property  {
		Description (
			PropertyDefinitions.Item.Description),
			
		Manufacturer (
			PropertyDefinitions.Item.Manufacturer),

		/**
		 * PartNumber draws on the generic Number item, so its tag and label are those of Number,
		 * while findByPropertyName still expects "PartNumber".
		 */
		PartNumber (
			PropertyDefinitions.Item.Number),

		ModelNumber (
			PropertyDefinitions.Item.ModelNumber),

		Name (
			PropertyDefinitions.Item.Name),

		ProductNumber (
			PropertyDefinitions.Item.ProductNumber),

		SerialNumber (
			PropertyDefinitions.Item.SerialNumber),

		Type (
			PropertyDefinitions.Item.Type),

		Version (
			PropertyDefinitions.Item.Version);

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
			return  ((m_concatenate == true ? (S_GROUP.label() + S_LABEL_DELIMITER) : "") + m_pdef.label());
		}

		/**
		 * Creates a new PropertyDefinitions on each call from the computed tag and label.
		 */
		public final PropertyDefinitions getPD() {
		 	return new PropertyDefinitions(tag(), label());
		}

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
			      if ( n.name().equals(propertyName) )
				     return n;
		    }

		    return null;
		}

	    /**
	     * Falls back to the constant name when no tag matches and returns null for null or
	     * unmatched input. Each call rescans values() and rebuilds tags, so the cost grows with
	     * the number of constants.
	     */
	    static public Property find(String name) {
		    Property rv = Property.findByTagValue(name);
		    if ( rv == null )
		    	rv = Property.findByPropertyName(name);

		    return rv;
		}
	}
}
