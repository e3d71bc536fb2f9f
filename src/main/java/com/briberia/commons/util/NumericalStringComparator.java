package com.briberia.commons.util;

import java.util.Comparator;

/**
 * A string comparator that compares imbedded numbers by their value not physical representation.
 * The string comparison is optionally case insensitive.
 *
 * @param <Type> any object that can be converted to a string
 */
public class NumericalStringComparator<Type>
  implements Comparator<Type>
{
  //
  // P R I V A T E   F I E L D S
  //
  private final boolean ignoreCase;


  //
  // C O N S T R U C T O R S
  //
  /**
   * Creates a NumericalStringComparator that ignores case by default. The toString method is
   * used to convert an object to a string.
   */
  public NumericalStringComparator()
  {
    // Case is ignored unless the caller asks otherwise.
    ignoreCase = true;
  }

  /**
   * A string comparator that compares imbedded numbers by their value not physical representation.
   *
   * @param ignoreCase true if the comparison should ignore case of letters, false otherwise
   */
  public NumericalStringComparator(boolean ignoreCase)
  {
    this.ignoreCase = ignoreCase;
  }


  //
  // P U B L I C   M E T H O D S
  //
  /**
   * Will compare the two objects by converting them to their string representations.  The result
   * will be negative if the first object is less then the second one, 0 if they are equal, or
   * positive (non zero) if the first is greater then the second.
   *
   * @param object1 the first object to compare against
   * @param object2 the second object to compare against
   * @return negative, 0, or positive as described above
   */
  public int compare(Type object1, Type object2)
  {
    // Objects are converted with toString on every comparison, so the ordering follows their
    // string form.
    String string1 = (object1 == null) ? null : object1.toString();
    String string2 = (object2 == null) ? null : object2.toString();

    // Check nulls, although nulls should not happen.
    if ((string1 == null) && (string2 == null))
    {
      // Two nulls are equal, and a null sorts before any non-null value.
      return 0;
    }
    else if (string1 == null)
    {
      return -1;
    }
    else if (string2 == null)
    {
      return 1;
    }

    // If we have made it this far, then we know that both strings are not null.
    char char1;
    char char2;
    int index1 = 0;
    int index2 = 0;
    int result = 0;

    // The two indexes can drift apart, because leading zeros are skipped separately in each
    // string.
    while ((index1 < string1.length()) && (index2 < string2.length()))
    {
      // Only take the numerical path when both of the current characters are digits.
      if (Character.isDigit(string1.charAt(index1)) && Character.isDigit(string2.charAt(index2)))
      {
        // What we are doing is removing all leading zeros from the strings being compared.  Then
        // if one set of digits is longer than the other, the longer one is the larger number.
        // If the same length of numbers are found we compare them character by character.
        //
        // If, after the last digit comparison, they are still equal we keep looking, as long as
        // there are more characters in both strings.
        //
        // After leaving this number code we will loop back to char comparisons.  If there is still
        // more characters to compare then we will again come back to this numerical section.

        // Ok, strip off and leading zeros.
        while ((index1 < string1.length()) && (string1.charAt(index1) == '0'))
        {
          // Skipping zeros makes 007 and 7 compare as the same number. The difference in width is
          // only settled at the end by total length, so "a7" sorts before "a007".
          index1++;
        }

        while ((index2 < string2.length()) && (string2.charAt(index2) == '0'))
        {
          index2++;
        }

        // Check to see if we have reached the end of both strings, or one
        boolean doneWith1 = (index1 == string1.length());
        // A string that ends right after its zeros has a zero value at this point, which is
        // smaller than any nonzero run in the other string.
        boolean doneWith2 = (index2 == string2.length());

        if (doneWith1 && doneWith2)
        {
          // Ah... zero found in both strings, so make sure the rest of the chars are the same,
          // then get out.
          break;
        }
        else if (doneWith1)
        {
          // one's search for a non zero number has been exhausted.
          return -1;
        }
        else if (doneWith2)
        {
          // two's search for a non zero number has been exhausted.
          return 1;
        }

        // We now have some digits to compare so lets see if we have the same number of digits.
        // If we do not, we also know that the string with the most digits is larger then the other
        // string.
        int endOfNumber1 = index1;
        // After the zeros a run can be empty, for example "a0b". A length of zero then means a
        // value of zero.
        int endOfNumber2 = index2;

        while ((endOfNumber1 < string1.length()) &&
               Character.isDigit(string1.charAt(endOfNumber1)))
        {
          endOfNumber1++;
        }

        while ((endOfNumber2 < string2.length()) &&
               Character.isDigit(string2.charAt(endOfNumber2)))
        {
          endOfNumber2++;
        }

        // Run lengths without leading zeros decide the order when they differ. "file9" sorts
        // before "file10" because 1 < 2 digits. No number is parsed, so runs of any length cannot
        // overflow.
        int number1length = (endOfNumber1 - index1);
        int number2length = (endOfNumber2 - index2);

        if (number1length < number2length)
        {
          // number one is the shorter number, therefore number one is smaller.
          return -1;
        }
        else if (number1length > number2length)
        {
          // number two is the shorter number, therefore number one is larger.
          return 1;
        }

        // Both numbers have the same number of digits so lets loop through them and compare.
        for (int visitor = 0; visitor < number1length; visitor++)
        {
          // For runs of equal length, comparing digit by digit from the left gives numeric order.
          // Digits are never case folded.
          char1 = string1.charAt(index1);
          char2 = string2.charAt(index2);

          if (char1 == char2)
          {
            result = 0;
          }
          else if (char1 < char2)
          {
            result = -1;
          }
          else
          {
            result = 1;
          }

          // If we have found a mismatch in this digit then we must be finished with overall check.
          if (result != 0)
          {
            return result;
          }

          // Both indexes advance together past the run. The outer loop then resumes at the first
          // character after the digits.
          index1++;
          index2++;
        }
      }
      else
      {
        // We need to first check for case, if the case has been asked to be ignored.
        char1 = string1.charAt(index1);
        char2 = string2.charAt(index2);

        if (ignoreCase)
        {
          // Folding to upper case makes "a" and "A" compare equal when ignoreCase is set.
          char1 = Character.toUpperCase(char1);
          char2 = Character.toUpperCase(char2);
        }

        // Not looking at numbers at the same location now so just compare like strings...
        if (char1 == char2)
        {
          result = 0;
        }
        else if (char1 < char2)
        {
          result = -1;
        }
        else
        {
          result = 1;
        }

        if (result != 0)
        {
          return result;
        }

        index1++;
        index2++;
      }
    }

    // We have found no differences so far so get out but first add something for the case where
    // one string is substring of the other string.
    boolean doneWith1 = (index1 == string1.length());
    // Equal content with unequal lengths can only come from stripped leading zeros. For example
    // "x00" against "x0" returns 1.
    boolean doneWith2 = (index2 == string2.length());

    if (doneWith1 && doneWith2)
    {
      // Ahh, both strings ended at the same time so if the length's are the same then they are
      // equal otherwise the smaller length is less.
      if (string1.length() == string2.length())
      {
        return 0;
      }
      else if (string1.length() < string2.length())
      {
        return -1;
      }
      // Larger length means greater value.
      return 1;
    }
    else if (doneWith1)
    {
      // First string ended but the second one was still going so it is smaller.
      return -1;
    }

    // Second string ended but the first one was still going so the first is larger.
    return 1;
  }
}
