/*
 * Lists customer properties, each tied to a shared PropertyDefinitions.Item, with tag and label
 * always formed from the Customer group prefix followed by the item's values. The lookup methods
 * reverse this mapping from a tag or a constant name, and find combines them with tags checked
 * first.
 */
package com.hp.svctools.schema;

public interface Customer
{
   public enum Property {
      Name(PropertyDefinitions.Item.Name, true),
      PhoneNumber(PropertyDefinitions.Item.PhoneNumber, true),
      EmailAddress(PropertyDefinitions.Item.EmailAddress, true),
      PostalLocation(PropertyDefinitions.Item.PostalLocation),
      PostalStreet(PropertyDefinitions.Item.PostalStreet),
      PostalTown(PropertyDefinitions.Item.PostalTown),
      PostalState(PropertyDefinitions.Item.PostalState),
      PostalCountry(PropertyDefinitions.Item.PostalCountry),
      PostalCode(PropertyDefinitions.Item.PostalCode);

      private final PropertyDefinitions.Item m_pdef;
      private final boolean m_concatenate;

      /**
       * The default constructor records concatenation as on, matching the entries declared with
       * true.
       */
      private Property (PropertyDefinitions.Item item){
         m_pdef = item;
         m_concatenate = true;
      }

      private Property (PropertyDefinitions.Item item, boolean concat){
          m_pdef = item;
          m_concatenate = concat;
       }

      /**
       * The prefix is added for every constant: group tag, underscore, then item tag.
       */
      public final String tag (){
         String pre = S_GROUP.tag() + S_TAG_DELIMITER;
         return (pre + m_pdef.tag());
      }

      /**
       * Same shape as tag() but joined with a space: group label, space, item label.
       */
      public final String label(){
         String pre = S_GROUP.label() + S_LABEL_DELIMITER;
         return (pre + m_pdef.label());
      }

      /**
       * Returns a new instance on each call, carrying the prefixed tag and label.
       */
      public final PropertyDefinitions getPD(){
         return new PropertyDefinitions(tag(), label());
      }

      /**
       * Null input and a miss both return null; otherwise the first constant in declaration order
       * whose composed tag is equal wins.
       */
      public static Customer.Property findByTagValue(String tag){
         if (tag!=null){
            for (Customer.Property n : values()) {
               if( n.tag().equals(tag)){
                  return n;
               }
            }
            return null;
         }
         else return null;
      }

      public static Customer.Property findByPropertyName(String x) {
          if( x != null){
             for (Customer.Property n : values()) {
               if (n.name().equals(x))
                  return n;
            }
            return null;
         }
         else return null;
      }

      /**
       * The tag lookup runs first, so only strings that are not a composed Customer tag reach the
       * name lookup.
       */
      public static Property find (String x){
         Property rv = findByTagValue(x);
         if (rv == null){
            rv = findByPropertyName(x);
         }
         return rv;
      }
   }  //Property enum

   public static final PropertyDefinitions.Group S_GROUP = PropertyDefinitions.Group.Customer;
   public static final String S_TAG_DELIMITER = "_";
   public static final String S_LABEL_DELIMITER = " ";

}
