package com.bradano.e.licence;

import java.security.MessageDigest;
import java.util.GregorianCalendar;

import lombok.extern.slf4j.Slf4j;

/**
 * Each generator returns null on any failure after logging only the exception message, so callers
 * must check for null.
 */
@Slf4j
public class KeyGenerator {

  /**
   * Needs an email of 5 to 68 characters and a provider of at most 63, or a character lookup below
   * fails and null is returned.
   */
  public static String generateKey(String email, String provider) {

    try {
      // Get the SHA-256 algorithm
      MessageDigest digest = MessageDigest.getInstance("SHA-256");

      // Holds 64 characters, so every index into it must stay in the range 0 to 63.
      final String SINGLE_CHAR_SET = "GVCwxPQRcf2qTL8lmnyz1oEU5YSNHAvO4IghiFZa63DJK7pdeXbjk9BWMrstu0+/";

      final int len = email.length();
      int keyLen = provider.length();
      // These four lookups use the original lengths, so they must run before keyLen is changed by
      // the padding below.
      char r1 = SINGLE_CHAR_SET.charAt(len - 5);
      char r2 = SINGLE_CHAR_SET.charAt(keyLen);
      // With keyLen below 30, keyLen << 1 is at most 58, which stays inside the 64-character set.
      char r3 = keyLen < 30 ? SINGLE_CHAR_SET.charAt(keyLen << 1) : SINGLE_CHAR_SET.charAt(keyLen - 1);
      // With keyLen of 30 or more, this needs an email no longer than the provider, or the index
      // goes negative.
      char r4 = keyLen < 30 ? SINGLE_CHAR_SET.charAt(keyLen + len - 1) : SINGLE_CHAR_SET.charAt(keyLen - len);

      String em;
      String pr;
      // Pad based on which is the longest
      if (keyLen > len) {
        // Pads with set characters from index len up to keyLen, so both strings end up keyLen
        // long; keyLen cannot exceed 64.
        em = email.concat(SINGLE_CHAR_SET.substring(len, keyLen)).toUpperCase();
        pr = provider.toUpperCase();
      } else if (len > keyLen) {
        pr = provider.concat(SINGLE_CHAR_SET.substring(keyLen, len)).toUpperCase();
        em = email.toUpperCase();
        // Both strings are now email-length, so the loop below must cover that length.
        keyLen = len;
      } else {
        em = email.toUpperCase();
        pr = provider.toUpperCase();
      }

      // Mix the information provided
      final StringBuilder code = new StringBuilder();

      // The four-way pattern, the filler characters and their order decide the hash, so any change
      // alters every key produced.
      for (int i = 0; i < keyLen; i++) {
        switch (i % 4) {
          case 0:
            code.append(em.charAt(i));
            code.append(r3);
            code.append(pr.charAt(i));
            break;
          case 1:
            code.append(r1);
            code.append(pr.charAt(i));
            code.append(em.charAt(i));
            break;
          case 2:
            code.append(pr.charAt(i));
            code.append(em.charAt(i));
            code.append(r4);
            break;
          case 3:
            code.append(em.charAt(i));
            code.append(r2);
            code.append(pr.charAt(i));
            break;
          default:
            break;
        }
      }

      // Generate the cryptographic hash of the mixed up string
      byte[] md5_bytes = digest.digest(code.toString().getBytes());

      // Convert to it hex representation
      return toHex(md5_bytes);
    } catch (final Exception e) {
      log.error("generateKey - " + e.getMessage());
      return null;
    }

  }

  /**
   * Reverses the given string.
   *
   * @param string
   *          The string to reverse
   * @return The reversed String
   */
  private static String reverse(String string) {
    // An empty string gives an empty result.
    final int len = string.length() - 1;
    final StringBuilder result = new StringBuilder();
    for (int i = len; i >= 0; i--) {
      result.append(string.charAt(i));
    }
    return result.toString();
  }

  /**
   * Converts the given hash to its lowercase hex representation, keeping
   * leading zeros of each byte.
   *
   * @param hash
   *          the bytes to convert
   **/
  private static String toHex(byte[] hash) {
    final StringBuilder buf = new StringBuilder(hash.length << 1);
    for (int i = 0; i < hash.length; i++) {
      // The shift sign-extends negative bytes; toHexChar masks to 4 bits. For example, byte 0xA5
      // (-91) gives 'a' then '5'.
      buf.append(toHexChar(hash[i] >> 4));
      buf.append(toHexChar(hash[i] & 0x0F));
    }
    return buf.toString();
  }

  private static char toHexChar(int i) {
    // Masks first, so any int maps to one of '0'-'9' or 'a'-'f'.
    if ((i &= 0x0F) >= 10) {
      return (char) ('a' + (i - 10));
    }
    return (char) ('0' + i);
  }

  /**
   * Generates a SHA-256 key based on the information provided.
   *
   * @param version,
   *          the value whose characters pad the shorter of the two codes.
   * @param qcode1,
   *          the first code.
   * @param qcode2,
   *          the second code.
   * @param no_days,
   *          the number of days mixed into the key.
   * @return the SHA256 licence checksum key, or null on error.
   */
  public static String generateLKey(final String version, final String qcode1, final String qcode2,
      final int no_days) {
    try {
      // One character derived from each decimal digit group of no_days
      final int t1 = (int) (no_days / 1000);
      final int t2 = (no_days % 1000) / 100;
      final int t3 = (no_days % 100) / 10;
      final int t4 = (no_days % 10);
      final char c1 = (char) ('j' + t1);
      final char c2 = (char) ('D' + (t2));
      final char c3 = (char) ('q' - t3);
      final char c4 = (char) ('N' - t4);

      // Formatted Q1 and Q2
      String formatted_q1 = qcode1;
      String formatted_q2 = qcode2;

      final int q1len = formatted_q1.length();
      final int q2len = formatted_q2.length();

      String em;
      String pr;

      // Pad the shorter code with characters of the version
      for (int i = q1len; i < q2len; i++) {
        formatted_q1 = formatted_q1.concat(version.charAt(i) + "");
      }
      for (int i = q2len; i < q1len; i++) {
        formatted_q2 = formatted_q2.concat(version.charAt(i) + "");
      }

      em = formatted_q1;
      pr = formatted_q2;
      // After padding both codes have the same length.
      final int keyLen = formatted_q1.length();

      // Mix the information provided
      final StringBuilder code = new StringBuilder();

      final String formatted_q2up = pr.toUpperCase();
      final String formatted_q1up = em.toUpperCase();

      // Mixes upper-cased and original-case characters, so the case of the inputs changes the key.
      for (int i = 0; i < keyLen; i++) {
        switch (i % 4) {
          case 0:
            code.append(formatted_q2up.charAt(i));
            code.append(c3);
            code.append(em.charAt(i));
            break;
          case 1:
            code.append(c1);
            code.append(pr.charAt(i));
            code.append(formatted_q1up.charAt(i));
            break;
          case 2:
            code.append(formatted_q1up.charAt(i));
            code.append(formatted_q2up.charAt(i));
            code.append(c4);
            break;
          case 3:
            code.append(pr.charAt(i));
            code.append(c2);
            code.append(em.charAt(i));
            break;
          default:
            break;
        }
      }

      // Generate the cryptographic hash of the mixed up string
      // Get the SHA-256 algorithm
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The mixed string is reversed before hashing, unlike generateKey.
      final byte[] md5_bytes = digest.digest(reverse(code.toString()).getBytes());

      // Convert to it hex representation
      return toHex(md5_bytes);
    } catch (final Exception e) {
      log.error("generateLKey - " + e.getMessage());
      return null;
    }

  }

  /**
   * Generates a SHA-256 key based on the information provided.
   *
   * @param email,
   *          the value whose characters are taken from the day of month onwards.
   * @param provider,
   *          the value whose leading characters are mixed in.
   * @param endDate,
   *          the expiry date set at the licence creation.
   * @param device,
   *          the value placed between the year and month parts of the date.
   * @return the SHA256 licence checksum key, or null on error.
   */
  public static String generateEKey(final String email, final String provider, final GregorianCalendar endDate,
      final String device) {
    try {
      // MONTH is zero-based, so January contributes "0" and March contributes 85582.
      final String eDate = Integer.toString(endDate.get(GregorianCalendar.YEAR) * 3605) + device
          + Integer.toString(endDate.get(GregorianCalendar.MONTH) * 42791)
          + Integer.toString(endDate.get(GregorianCalendar.DAY_OF_YEAR) * 6321);
      // Mix the information provided
      final StringBuilder code = new StringBuilder();

      final int len = eDate.length();
      // DAY_OF_MONTH is 1 to 31, so the email must have at least that many characters plus eDate's
      // length, or null is returned.
      final int d = endDate.get(GregorianCalendar.DAY_OF_MONTH);

      for (int i = 0; i < len; i++) {
        code.append(eDate.charAt(i));
        // Provider characters appear only in the first provider.length() positions; a longer
        // provider is cut short.
        if (i < provider.length()) {
          code.append(provider.charAt(i));
        }
        code.append(email.charAt(d + i));
      }

      // Generate the cryptographic hash of the mixed up string
      // Get the SHA-256 algorithm
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      final byte[] md5_bytes = digest.digest(reverse(code.toString()).getBytes());

      // Convert to it hex representation
      return toHex(md5_bytes);
    } catch (final Exception e) {
      log.error("generateEKey - " + e.getMessage());
      return null;
    }
  }
}
