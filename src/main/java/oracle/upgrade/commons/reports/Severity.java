/*
 * Enumerates report severity levels, each pairing a numeric value and a status text with a rank
 * used to sort checks; getSeverity maps a status text back to its constant.
 */
package oracle.upgrade.commons.reports;

import java.util.Arrays;

/**
 * Represents Severity status for report generation.
 *
 */
enum Severity
{
   c_check_level_success(1,"SUCCESS", 5),
   c_check_level_warning(2,"WARNING", 2),
   c_check_level_info(3,"INFO", 4),
   c_check_level_error(4,"ERROR", 1),
   c_check_level_recommend(5,"RECOMMEND", 3);

   final int val;
   final String name;
   /**
    * Lower ranks sort first: ERROR 1, WARNING 2, RECOMMEND 3, INFO 4, SUCCESS 5.
    */
   final int xmlOrder;

   Severity(int val, String name, int xmlOrder)
   {
      this.val = val;
      this.name = name;
      this.xmlOrder = xmlOrder;
   }

   public int getOrdering()
   {
      return xmlOrder;
   }

   /**
    * Matches the status text case-sensitively, so "ERROR" gives c_check_level_error while "error"
    * or unknown text gives null.
    */
   static Severity getSeverity(String targetName)
   {
      return Arrays.stream(values())
         .filter(sev -> sev.name.equals(targetName))
         .findAny()
         .orElse(null);
   }
}
