/*
 * Defines the status properties of a managed system; at present this is the single NewInstallSent
 * entry. Each entry's tag and label are built by joining the SystemStatus group's pair with the
 * item's pair. Lookups scan values() in declaration order, first by joined tag and then by
 * constant name.
 */
package com.hp.svctools.schema;

/**
 * Schema of the status properties of a managed system, all carrying the SystemStatus group
 * prefix.
 */
public interface SystemStatus {

    public enum Property {

        NewInstallSent(PropertyDefinitions.Item.NewInstallSent);

        private final PropertyDefinitions.Item m_pdef;
        /**
         * Always true, since the one constructor sets it, so tag() and label() always add the
         * prefix.
         */
        private final boolean m_concatenate;

        /**
         * Every entry is prefixed.
         */
        private Property(PropertyDefinitions.Item item) {
            m_pdef = item;
            m_concatenate = true;
        }

        /**
         * Rebuilt from S_GROUP on every call. For example, NewInstallSent gives
         * SYSTEM_STATUS_NEW_INSTALL_SENT.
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
         * Each call returns a new PropertyDefinitions holding the joined tag and label.
         */
        public final PropertyDefinitions getPD() {
            return new PropertyDefinitions(tag(), label());
        }

        public static SystemStatus.Property findByTagValue(String tag) {
            if (tag != null) {
                for (SystemStatus.Property n : values()) {
                    // The match is exact and case-sensitive, so system_status_new_install_sent
                    // gives null.
                    if (n.tag().equals(tag)) {
                        return n;
                    }
                }
                return null;
            } else {
                return null;
            }
        }

        public static SystemStatus.Property findByPropertyName(String x) {
            if (x != null) {
                for (SystemStatus.Property n : values()) {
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
         * Tag first, then enum name. Null or unmatched input gives null.
         */
        public static Property find(String x) {
            // Input "NewInstallSent" misses the tag scan, because the joined tag is
            // SYSTEM_STATUS_NEW_INSTALL_SENT, and is then found by name.
            Property rv = findByTagValue(x);
            if (rv == null) {
                rv = findByPropertyName(x);
            }
            return rv;
        }
    }  // Property enum

    public static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.SystemStatus;
    public static final String S_TAG_DELIMITER = "_";
    public static final String S_LABEL_DELIMITER = " ";

}
