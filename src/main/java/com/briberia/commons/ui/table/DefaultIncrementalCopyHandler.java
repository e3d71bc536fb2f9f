package com.briberia.commons.ui.table;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The default incremental copy handler for {@link com.briberia.commons.ui.table.MultiHeaderTable}.
 * <p/>
 * This kind of incremental copy handler will use an internal RegEx pattern to parse the raw value of the cell and
 * increment the number found at its end, keeping any leading zeros.
 */
public class DefaultIncrementalCopyHandler implements IncrementalCopyHandler {

   protected final MultiHeaderTable table;

   /**
    * Reluctant prefix lets the digit group take the whole trailing number, so "A09" gives prefix
    * "A" and number "09".
    */
   private static final Pattern PATTERN = Pattern.compile("(.*?)(\\d+)");

   public DefaultIncrementalCopyHandler(MultiHeaderTable table) {
      this.table = table;
   }

   public void handleVerticalIncrementalCopy(int sourceRow, int column, int targetRow) {
      Object value = table.getValueAt(sourceRow, column);
      Object result = null;
      // Negative when copying upward, so values then count down.
      int delta = targetRow - sourceRow;
      if (value != null) {
         result = increment(value.toString(), delta, true, true);
      }
      // A null source cell writes null into the target.
      table.setValueAt(result, targetRow, column);
   }

   public String increment(String source, int delta, boolean allowZero, boolean allowNegative) {
      if (source == null) {
         return null;
      }
      final Matcher matcher = PATTERN.matcher(source);
      if (matcher.matches()) {
         final String prefix = matcher.group(1);
         final String numberString = matcher.group(2);
         long number;
         try {
            number = Long.parseLong(numberString);
         } catch (NumberFormatException e) {
            return source;
         }
         number += delta;
         if (number == 0 && !allowZero) {
            return null;
         } else if (number < 0 && !allowNegative) {
            return null;
         }
         String newNumberString = Long.toString(Math.abs(number));
         // Pads the digits back to the original width only when it had a leading zero: "009" plus
         // 1 gives "010", and "005" minus 10 gives "-005".
         if (numberString.length() > 1) {
            if (numberString.startsWith("0")) {
               while (newNumberString.length() < numberString.length()) {
                  newNumberString = "0" + newNumberString;
               }
            }
         }
         return prefix + (number < 0 ? "-" : "") + newNumberString;
      } else {
         return source;
      }
   }

   public MultiHeaderTable getTable() {
      return table;
   }

   public boolean doesColumnSupportOverallIncrementalCopy(int column) {
      return true;
   }
}
