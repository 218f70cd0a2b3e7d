/*
 * Maps device attributes onto shared PropertyDefinitions.Item entries and exposes each as a tag, a
 * label or a PropertyDefinitions, with optional Device group prefixing. Every constant is built
 * without concatenation, so tags and labels are the bare item values. findByTagValue,
 * findByPropertyName and find resolve stored keys or constant names back to a constant, tag first.
 */
package com.hp.svctools.schema;

public interface DeviceDetails {

    public enum Property {

        AcquiredProductNumber(PropertyDefinitions.Item.AcquiredProductNumber),
        AcquiredSerialNumber(PropertyDefinitions.Item.AcquiredSerialNumber),
        Alias(PropertyDefinitions.Item.Alias),
        Description (PropertyDefinitions.Item.Description),
        Family(PropertyDefinitions.Item.Family),
        FirmwareVersion(PropertyDefinitions.Item.FirmwareVersion),
        FQDN(PropertyDefinitions.Item.FQDN),
        GUID(PropertyDefinitions.Item.GUID),
        HardwareVersion(PropertyDefinitions.Item.HardwareVersion),
        Hostname(PropertyDefinitions.Item.Hostname),
        IPAddress(PropertyDefinitions.Item.IPAddress),
        MacAddress(PropertyDefinitions.Item.MacAddress),
        ManagementURL(PropertyDefinitions.Item.ManagementURL),
        Manufacturer(PropertyDefinitions.Item.Manufacturer),
        ModelNumber(PropertyDefinitions.Item.ModelNumber),
        Name(PropertyDefinitions.Item.Name),
        PortNumber(PropertyDefinitions.Item.PortNumber),
        ProductId(PropertyDefinitions.Item.ProductId),
        ProductNumber(PropertyDefinitions.Item.ProductNumber, false),
        SCSIAddress(PropertyDefinitions.Item.SCSIAddress),
        SerialNumber(PropertyDefinitions.Item.SerialNumber, false),
        SoftwareVersion(PropertyDefinitions.Item.SoftwareVersion),
        /**
         * SystemName reuses Item.Name, so it has the same tag and label as Name; tag lookups
         * therefore resolve to Name, which is declared earlier, and SystemName is reachable only
         * by its constant name.
         */
        SystemName(PropertyDefinitions.Item.Name),
        Timezone(PropertyDefinitions.Item.Timezone),
        Type(PropertyDefinitions.Item.Type),
        Version(PropertyDefinitions.Item.Version, false),
        WWN(PropertyDefinitions.Item.WWN);

        private final PropertyDefinitions.Item m_pdef;
        private final boolean m_concatenate;

        /**
         * One-argument entries get no Device prefix, the same as those passed false.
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
         * With concatenation off the item tag is returned as is; if a constant were switched on,
         * its tag would become Device group tag, underscore, item tag, and stored data holding the
         * bare tag would no longer match it.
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
         * A new instance per call, carrying the composed tag and label.
         */
        public final PropertyDefinitions getPD() {
            return new PropertyDefinitions(tag(), label());
        }

        /**
         * Returns the first match in declaration order, which decides the result wherever two
         * constants share an item.
         */
        public static DeviceDetails.Property findByTagValue(String tag) {
            if (tag != null) {
                for (DeviceDetails.Property n : values()) {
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
         * Exact, case-sensitive match against name(), e.g. "FQDN"; null returns null.
         */
        public static DeviceDetails.Property findByPropertyName(String x) {
            if (x != null) {
                for (DeviceDetails.Property n : values()) {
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
         * Tag first, then name: find("SystemName") reaches SystemName only if no constant's tag
         * equals that string.
         */
        public static Property find(String x) {
            Property rv = findByTagValue(x);
            if (rv == null) {
                rv = findByPropertyName(x);
            }
            return rv;
        }
    }  // Property enum

    public static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.Device;
    public static final String S_TAG_DELIMITER = "_";
    public static final String S_LABEL_DELIMITER = " ";

}
