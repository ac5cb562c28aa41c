/*
 * Declares three constants and keeps them, in declaration order, in a static ENTRIES list.
 */
package unnamed;

public enum LazyThreadSafety {

   SYNCHRONIZED,
   PUBLICATION,
   NONE;

   private static final EnumEntryList ENTRIES = new ArrayEnumEntryList(values());
}
