/*
 * Describes contact properties as group-scoped wrappers around shared PropertyDefinitions.Item
 * values, composing each tag and label from the Contact group prefix plus the item's own tag or
 * label. Both the default and the explicit constructor calls here concatenate, so every constant
 * carries the prefix. tag() feeds findByTagValue and getPD, and find tries a tag match before
 * falling back to the constant name.
 */
package com.hp.svctools.schema;

public interface Contact {

    public enum Property {

        Name(PropertyDefinitions.Item.Name, true),
        Title(PropertyDefinitions.Item.Title, true),
        Salutation(PropertyDefinitions.Item.Salutation, true),
        Language(PropertyDefinitions.Item.Language, true),
        Type(PropertyDefinitions.Item.Type, true),
        PhoneNumber(PropertyDefinitions.Item.PhoneNumber, true),
        AltPhoneNumber(PropertyDefinitions.Item.AltPhoneNumber, true),
        EmailAddress(PropertyDefinitions.Item.EmailAddress, true),
        PagerNumber(PropertyDefinitions.Item.PagerNumber, true),
        FaxNumber(PropertyDefinitions.Item.FaxNumber, true),
        PostalLocation(PropertyDefinitions.Item.PostalLocation),
        PostalStreet(PropertyDefinitions.Item.PostalStreet),
        PostalTown(PropertyDefinitions.Item.PostalTown),
        PostalState(PropertyDefinitions.Item.PostalState),
        PostalCountry(PropertyDefinitions.Item.PostalCountry),
        PostalCode(PropertyDefinitions.Item.PostalCode),
        Availability(PropertyDefinitions.Item.Availability);

        private final PropertyDefinitions.Item m_pdef;
        private final boolean m_concatenate;

        /**
         * Unlike BundleDetails, the default here is to concatenate, so the postal entries and
         * Availability are prefixed exactly like those passed true.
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
         * The result is S_GROUP.tag() + "_" + item tag for every constant, so a tag string lacking
         * the group prefix will not match in findByTagValue.
         */
        public final String tag() {
            String pre = m_concatenate ? (S_GROUP.tag() + S_TAG_DELIMITER) : "";
            return (pre + m_pdef.tag());
        }

        public final String label() {
            String pre = m_concatenate ? (S_GROUP.label() + S_LABEL_DELIMITER) : "";
            return (pre + m_pdef.label());
        }

        /**
         * Builds a fresh PropertyDefinitions on every call from the composed tag and label rather
         * than the item's bare ones.
         */
        public final PropertyDefinitions getPD() {
            return new PropertyDefinitions(tag(), label());
        }

        /**
         * Compares against the prefixed tag, scanning in declaration order; null or unmatched
         * input returns null.
         */
        public static Contact.Property findByTagValue(String tag) {
            if (tag != null) {
                for (Contact.Property n : values()) {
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
         * Matches the Java constant name exactly and case-sensitively, e.g. "PhoneNumber", not its
         * tag.
         */
        public static Contact.Property findByPropertyName(String x) {
            if (x != null) {
                for (Contact.Property n : values()) {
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
         * Accepts either form: a prefixed tag resolves in the first pass and a constant name in
         * the second.
         */
        public static Property find(String x) {
            Property rv = findByTagValue(x);
            if (rv == null) {
                rv = findByPropertyName(x);
            }
            return rv;
        }
    }  // Property enum

    public static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.Contact;
    public static final String S_TAG_DELIMITER = "_";
    public static final String S_LABEL_DELIMITER = " ";

}
