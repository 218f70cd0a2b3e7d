/*
 * Defines entitlement kinds and entitlement properties, plus the pieces of a warranty lookup URL.
 * Type pairs each kind with a text, a numeric code and a display name, and offers a lookup by each
 * of these; Property wraps shared PropertyDefinitions.Item values and prefixes only ID and Type
 * with the Entitlement group tag or label. The URL fragments are joined in the order serial
 * number, product number, country.
 */
package com.hp.svctools.schema;

import java.util.EnumSet;

public interface Entitlement {

    /**
     * Each kind carries three independent keys; the numeric codes 0 to 5 are all distinct, so
     * findByValue(int) is unambiguous.
     */
    public static enum Type
    {
       /**
        * None has an empty text, so findByValue("") returns None and allTypes() includes an empty
        * string.
        */
       None ("", 0, "None"),
       CarePackID ("CarePackId", 4, "CarePack ID"),
       CompaqID ("CompaqId", 5, "Compaq ID"),
       SAID ("SAID", 2, "SA ID"),
       SystemHandle ("SystemHandle", 1, "System Handle"),
       Warranty ("WARR", 3, "Warranty");

       private final String m_type;
       private final int m_numeric;
       private final String m_displayName;

       private Type (String type, int numeric, String name) {
          m_type = type;
          m_numeric = numeric;
          m_displayName = name;
       }

       public final String text () {
          return m_type;
       }

       public final int numeric () {
          return m_numeric;
       }

       public final String displayName() {
          return m_displayName;
       }

       /**
        * Exact, case-sensitive match on the text, e.g. "WARR" gives Warranty; null or no match
        * gives null.
        */
       public static Type findByValue(String x) {
          if (x!=null) {
             for (Type n : values()) {
                if (n.m_type!=null)
                   if (n.m_type.equals(x)) {
                      return n;
                }
             }
             return null;
          } else {
             return null;
          }
       }

       /**
        * Returns null for any code outside the declared set, e.g. 6 or -1.
        */
       public static Type findByValue(int x) {
          for (Type n : values()) {
             if (n.m_numeric == x) {
                 return n;
             }
          }
          return null;
       }

       public static Type findByName(String x) {
          if(x!=null){
             for (Type n : values()) {
                if  (n.name().equals(x))
                   return n;
             }
             return null;
          } else {
             return null;
          }
       }

       /**
        * Matches the human-readable form such as "System Handle", which differs from both the text
        * and the constant name.
        */
       public static Type findByDisplayName(String x) {
          if(x!=null){
             for (Type n : values()) {
                if (n.m_displayName!=null)
                   if (n.m_displayName.equals(x)) {
                      return n;
                   }
                }
             return null;
          } else {
             return null;
          }
       }

       /**
        * Text first, then constant name: "SAID" matches SAID by its text, while "CarePackID"
        * misses the text "CarePackId" because the case differs and is found by name. Display names
        * are not tried.
        */
       public static Type find( String x ) {
          Type rv = findByValue(x);
          if (rv == null) {
             rv = findByName(x);
          }
          return rv;
       }

       /**
        * EnumSet iterates in declaration order, so the array is parallel to values(), and index 0
        * holds None's empty text.
        */
       public static String[] allTypes (){
          EnumSet<Type> typeset = EnumSet.allOf(Type.class);
          String types [] = new String[typeset.size()];
          int i =0;
          for (Type t: typeset){
             types[i++] = t.text();
          }
          return types;
       }

       /**
        * Uses the same order as allTypes(), so index i in both arrays refers to the same Type.
        */
       public static String[] allDisplayNames (){
          EnumSet<Type> typeset = EnumSet.allOf(Type.class);
          String types [] = new String[typeset.size()];
          int i =0;
          for (Type t: typeset){
             types[i++] = t.displayName();
          }
          return types;
       }
    } // end Type

    public static enum Property {

        ContractId(PropertyDefinitions.Item.ContractId),
        ContractType(PropertyDefinitions.Item.ContractType),
        /**
         * Only ID and Type are concatenated, giving Entitlement group tag, underscore, item tag;
         * the rest use the bare item tag, so ProductNumber and SerialNumber carry the same tags as
         * in DeviceDetails and BundleDetails.
         */
        ID (PropertyDefinitions.Item.ID, true),
        Type(PropertyDefinitions.Item.Type, true),
        ObligationId(PropertyDefinitions.Item.ObligationId),
        ProductNumber(PropertyDefinitions.Item.ProductNumber),
        SerialNumber(PropertyDefinitions.Item.SerialNumber),
        Country(PropertyDefinitions.Item.Country),
        WarrantyEntitlementCheckURL(PropertyDefinitions.Item.WarrantyEntitlementCheckURL);

        private final PropertyDefinitions.Item m_pdef;
        private final boolean m_concatenate;

        /**
         * One-argument entries are not prefixed.
         */
        private Property(PropertyDefinitions.Item item) {
            m_pdef = item;
            m_concatenate = false;
        }

        private Property(PropertyDefinitions.Item item, boolean concat) {
            m_pdef = item;
            m_concatenate = concat;
        }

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
         * Compares composed tags, so ID is found only by its prefixed tag, not by the bare item
         * tag.
         */
        public static Property findByTagValue(String tag) {
            if (tag != null) {
                for (Property n : values()) {
                    if (n.tag().equals(tag)) {
                        return n;
                    }
                }
                return null;
            } else {
                return null;
            }
        }

        public static Property findByPropertyName(String x) {
            if (x != null) {
                for (Property n : values()) {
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
         * Tag lookup first, then constant name; null gives null.
         */
        public static Property find(String x) {
            Property rv = findByTagValue(x);
            if (rv == null) {
                rv = findByPropertyName(x);
            }
            return rv;
        }
    }  //Property enum

    /**
     * Prefix source for ID and Type only.
     */
    public static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.Entitlement;
    public static final String S_TAG_DELIMITER = "_";
    public static final String S_LABEL_DELIMITER = " ";

    // Warranty lookup info
    public static final String GENERIC_WAR = "http://warranty.example/bizsupport/TechSupport/WarrantySingleLookup.jsp";
    /**
     * WAR_SERIALNUM opens the query with '?', while WAR_PRODNUM and WAR_COUNTRY begin with '&', so
     * the serial number must be appended first when building on either base address.
     */
    public static final String SPECIFIC_WAR = "http://warranty.example/bizsupport/TechSupport/WarrantyResults.jsp";
    public static final String WAR_SERIALNUM = "?sn=";
    public static final String WAR_PRODNUM = "&pn=";
    public static final String WAR_COUNTRY = "&country=";
    public static final String WARRANTY_URL_LABEL = "#Warranty Check%Check";
}
