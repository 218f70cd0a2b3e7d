/*
 * Maps each bundle detail to a shared PropertyDefinitions.Item and derives its tag and label from
 * that item, optionally prefixed with the Bundle group's tag or label. The lookup methods turn a
 * stored tag or an enum constant name back into a constant, and find tries the tag first. Every
 * constant here is built with concatenation off, so each tag and label equals the item's own.
 */
package com.hp.svctools.schema;

public interface BundleDetails {

    public enum Property {

        Description (PropertyDefinitions.Item.Description),
        Manufacturer(PropertyDefinitions.Item.Manufacturer),
        ModelNumber(PropertyDefinitions.Item.ModelNumber),
        Name(PropertyDefinitions.Item.Name),
        ProductNumber(PropertyDefinitions.Item.ProductNumber, false),
        SerialNumber(PropertyDefinitions.Item.SerialNumber, false),
        Type(PropertyDefinitions.Item.Type),
        Version(PropertyDefinitions.Item.Version, false);

        /**
         * Shared item that supplies the base tag and label that tag() and label() build on.
         */
        private final PropertyDefinitions.Item m_pdef;
        private final boolean m_concatenate;

        /**
         * The single-argument form leaves the group prefix off, so Description gets the bare item
         * tag just like the entries passed false.
         */
        private Property(PropertyDefinitions.Item item) {
            m_pdef = item;
            m_concatenate = false;
        }

        private Property(PropertyDefinitions.Item item, boolean concat) {
            m_pdef = item;
            m_concatenate = concat;
        }

        /**
         * The concatenated form would be group tag, underscore, item tag; with concatenation off
         * the prefix is empty and the item tag is returned unchanged.
         */
        public final String tag() {
            String pre = m_concatenate ? (S_GROUP.tag() + S_TAG_DELIMITER) : "";
            return (pre + m_pdef.tag());
        }

        public final String label() {
            String pre = m_concatenate ? (S_GROUP.label() + S_LABEL_DELIMITER) : "";
            return (pre + m_pdef.label());
        }

        public final PropertyDefinitions getPD() {
            return new PropertyDefinitions(tag(), label());
        }

        /**
         * Linear scan over values() in declaration order, recomputing each tag; a null tag or no
         * match returns null.
         */
        public static BundleDetails.Property findByTagValue(String tag) {
            if (tag != null) {
                for (BundleDetails.Property n : values()) {
                    if (n.tag().equals(tag)) {
                        return n;
                    }
                }
                return null;
            } else {
                return null;
            }
        }

        public static BundleDetails.Property findByPropertyName(String x) {
            if (x != null) {
                for (BundleDetails.Property n : values()) {
                    if (n.name().equals(x)) {
                        return n;
                    }
                }
                return null;
            } else {
                return null;
            }
        }

        /**
         * A tag match wins over a name match, so a string that is one constant's tag and another's
         * name resolves to the tag owner; null yields null from both lookups.
         */
        public static Property find(String x) {
            Property rv = findByTagValue(x);
            if (rv == null) {
                rv = findByPropertyName(x);
            }
            return rv;
        }
    }  // Property enum

    /**
     * Source of the prefix that tag() and label() use when a constant concatenates.
     */
    public static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.Bundle;
    public static final String S_TAG_DELIMITER = "_";
    public static final String S_LABEL_DELIMITER = " ";

}
