package com.bradano.e.licence;

import lombok.extern.slf4j.Slf4j;

/**
 * Utilities for licence handling.
 * 
 */
@Slf4j
public class LicenceUtils {

  /**
   * Only a simple check really, doesn't strictly adhere to RFC822 check compared
   * to regex.
   * 
   * @param address
   *          the email address to check
   * @return true if ok email
   */
  public static boolean isValidEmail(final String address) {
    if (address == null || address.length() == 0) {
      return false;
    }

    return address.matches(".+\\@.+\\..+");
  }

  /**
   * Decode the given hex key back to the id it was encoded from.
   * 
   * @param encodedId
   *          the encoded key to decode
   * @return the decoded id
   */
  public static long decodeKey(String encodedId) {
    long key = 18838582198272L;
    String encKey = encodedId;
    // Throws NumberFormatException when the input is not hexadecimal.
    return ((Long.parseLong(encKey, 16) - key) * 785 + 19);
  }

  /**
   * Encode the given id to it's 12 char hex representation String.
   * 
   * @param id
   *          the ID to be encoded
   * @return the encoded string representation
   */
  public static String encodeKey(long id) {
    long key = 18838582198272L;

    long unique = id;

    // The integer division drops the remainder, so only ids with (id - 19) % 785 == 0 decode back
    // exactly. For example, 804 round-trips, but 805 decodes to 804.
    unique = ((unique - 19) / 785) + key;
    String encKey = Long.toHexString(unique);

    if (encKey.length() < 12) {
      // Left-pads with zeros to 12 characters; longer values are returned unchanged.
      encKey = "000000000000".substring(encKey.length()) + encKey;
    }

    return encKey;
  }

  /**
   * Contains any characters which could be classified as invalid for entry into a
   * database.
   * 
   * @param value
   *          the value to inspect
   * @return true if value contains invalid chars
   */
  public static boolean containsInvalidChar(String value) {
    // A null value throws; an empty value returns false. Only the listed punctuation counts, so
    // characters such as spaces or '-' pass.
    for (int i = 0; i < value.length(); i++) {
      if (!Character.isLetterOrDigit(value.charAt(i))) {
        switch (value.charAt(i)) {
          case '%':
          case '(':
          case ')':
          case ',':
          case '\'':
          case '[':
          case ']':
          case ';':
          case '\"':
            return true;
          default:
            break;
        }
      }
    }

    return false;
  }
}
