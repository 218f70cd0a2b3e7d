/*
 * Describes event notification properties and the protocol kinds an event can arrive by. Property
 * maps each entry to a shared PropertyDefinitions.Item and composes tag and label with the Event
 * group prefix unless concatenation is turned off; Evidence, FRU and FRUDescription are the only
 * unprefixed entries. The lookup methods resolve a tag or constant name back to a constant, with
 * find trying the tag first.
 */
package com.hp.svctools.schema;

public interface EventDetails
{
   /**
    * Each kind's string equals its constant name, so get() and name() return the same text.
    */
   public enum Type {
      SMIS("SMIS"),
      SNMP("SNMP"),
      WBEM("WBEM");

      private final String m_str;

      private Type(String value) {
         m_str = value;
      }

      public String get() {
         return m_str;
      }

   }

   public enum Property {
      Description (PropertyDefinitions.Item.Description, true),
      BriefDescription (PropertyDefinitions.Item.BriefDescription, true),
      Evidence (PropertyDefinitions.Item.Evidence, false),
      Expiry (PropertyDefinitions.Item.Expiry, true),
      FRU (PropertyDefinitions.Item.FRU, false),
      FRUDescription (PropertyDefinitions.Item.FRUDescription, false),
      FullDescription (PropertyDefinitions.Item.FullDescription, true),
      Gestation (PropertyDefinitions.Item.Gestation, true),
      Group (PropertyDefinitions.Item.Group, true),
      GUID (PropertyDefinitions.Item.GUID, true),
      ID(PropertyDefinitions.Item.ID, true),
      Key(PropertyDefinitions.Item.Key, true),
      NotificationMode(PropertyDefinitions.Item.NotificationMode, true),
      Number(PropertyDefinitions.Item.Number, true),
      Originator (PropertyDefinitions.Item.Originator, true),
      Severity (PropertyDefinitions.Item.Severity, true),
      /**
       * Source is backed by Item.SourceId, so its tag is built from that item, while
       * findByPropertyName needs the name "Source".
       */
      Source(PropertyDefinitions.Item.SourceId, true),
      Subject(PropertyDefinitions.Item.Subject, true),
      /**
       * Entries without a flag use the default constructor, which concatenates, so Timestamp,
       * Version and the SNMP entries are prefixed too.
       */
      Timestamp(PropertyDefinitions.Item.Timestamp),
      Title (PropertyDefinitions.Item.Title, true),
      Type (PropertyDefinitions.Item.Type, true),
      Version(PropertyDefinitions.Item.Version),
      SnmpEnterpriseOID(PropertyDefinitions.Item.SNMPEnterpriseOID),
      SnmpTrapOID(PropertyDefinitions.Item.SNMPTrapOID),
      SnmpCommunity(PropertyDefinitions.Item.SNMPCommunity);

      private final PropertyDefinitions.Item m_pdef;
      private final boolean m_concatenate;

      /**
       * The default here is to concatenate, as in Contact and unlike DeviceDetails.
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
       * For example, Severity yields Event group tag, underscore, item tag, while FRU yields just
       * the item tag.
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
       * A fresh instance per call, built from the composed values.
       */
      public final PropertyDefinitions getPD() {
         return new PropertyDefinitions(tag(), label());
      }
      /**
       * Scans in declaration order and returns the first constant whose composed tag is equal;
       * null or a miss returns null.
       */
      public static EventDetails.Property findByTagValue(String tag) {
         if (tag != null) {
            for (EventDetails.Property n : values()) {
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
       * Exact constant-name match, e.g. "SnmpTrapOID", not the item name "SNMPTrapOID".
       */
      public static EventDetails.Property findByPropertyName(String x) {
         if (x != null) {
            for (EventDetails.Property n : values()) {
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
       * Tag first, then constant name; null returns null.
       */
      public static Property find(String x) {
         Property rv = findByTagValue(x);
         if (rv == null) {
            rv = findByPropertyName(x);
         }
         return rv;
      }
   }  // property enum

   /**
    * Prefix source for every concatenating constant.
    */
   public static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.Event;
   public static final String S_TAG_DELIMITER = "_";
   public static final String S_LABEL_DELIMITER = " ";
}
