/*
 * Maps each property of a managed system to a tag and a label taken from a PropertyDefinitions
 * item, with the System group's tag or label and a delimiter in front unless the constant turns
 * the prefix off. The static finders turn a tag string, or else a constant name, back into the
 * constant.
 */
package com.hp.svctools.schema;

/**
 * Schema of the properties of a managed system. Every entry but ProductId carries the System
 * group prefix, so the system name is SYSTEM_NAME and the product id PRODUCTID.
 */
public interface SystemDetails {

    public enum Property {

        AcquiredSerialNumber(PropertyDefinitions.Item.AcquiredSerialNumber),
        DefinitionInProgress(PropertyDefinitions.Item.DefinitionInProgress),
        DisplayUID(PropertyDefinitions.Item.DisplayUID),
        Manufacturer(PropertyDefinitions.Item.Manufacturer),
        ModelNumber(PropertyDefinitions.Item.ModelNumber),
        Name(PropertyDefinitions.Item.Name),
        ProductId(PropertyDefinitions.Item.ProductId, false),
        ProductNumber(PropertyDefinitions.Item.ProductNumber),
        SerialNumber(PropertyDefinitions.Item.SerialNumber),
        SoftwareVersion(PropertyDefinitions.Item.SoftwareVersion),
        /**
         * Shares PropertyDefinitions.Item.Name with Name, so both give SYSTEM_NAME; tag lookup
         * returns Name, which is declared first.
         */
        SystemName(PropertyDefinitions.Item.Name),
        Timezone(PropertyDefinitions.Item.Timezone),
        Type(PropertyDefinitions.Item.Type),
        Version(PropertyDefinitions.Item.Version);

        private final PropertyDefinitions.Item m_pdef;
        /**
         * When false, the group prefix is left off both tag() and label().
         */
        private final boolean m_concatenate;

        /**
         * Prefixed by default; only ProductId is declared unprefixed.
         */
        private Property(PropertyDefinitions.Item item) {
            m_pdef = item;
            m_concatenate = true;
        }

        private Property(PropertyDefinitions.Item item, boolean concat) {
            m_pdef = item;
            m_concatenate = concat;
        }

        /**
         * Built again on each call: the group tag, "_", then the item tag, or the item tag alone
         * when m_concatenate is false.
         */
        public final String tag() {
            String pre = m_concatenate ? (S_GROUP.tag() + S_TAG_DELIMITER) : "";
            return (pre + m_pdef.tag());
        }

        /**
         * Built like tag(), but with a space between the group label and the item label.
         */
        public final String label() {
            String pre = m_concatenate ? (S_GROUP.label() + S_LABEL_DELIMITER) : "";
            return (pre + m_pdef.label());
        }

        /**
         * Returns a new PropertyDefinitions on each call, holding the prefixed tag and label.
         */
        public final PropertyDefinitions getPD() {
            return new PropertyDefinitions(tag(), label());
        }

        /**
         * Case-sensitive scan in declaration order, so the first constant with an equal tag wins;
         * a null tag or no match gives null.
         */
        public static SystemDetails.Property findByTagValue(String tag) {
            if (tag != null) {
                for (SystemDetails.Property n : values()) {
                    if (n.tag().equals(tag)) {
                        return n;
                    }
                }
                return null;
            } else {
                return null;
            }
        }

        /**
         * Exact, case-sensitive match on the constant name; unlike valueOf it gives null instead
         * of throwing.
         */
        public static SystemDetails.Property findByPropertyName(String x) {
            if (x != null) {
                for (SystemDetails.Property n : values()) {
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
         * A tag match comes first; a string that matches no tag is tried as a constant name.
         */
        public static Property find(String x) {
            Property rv = findByTagValue(x);
            if (rv == null) {
                rv = findByPropertyName(x);
            }
            return rv;
        }
    }  // Property enum

    public static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.System;
    public static final String S_TAG_DELIMITER = "_";
    public static final String S_LABEL_DELIMITER = " ";

}
