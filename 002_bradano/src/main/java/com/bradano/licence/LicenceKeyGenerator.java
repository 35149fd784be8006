package com.bradano.licence;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenceKeyGenerator {
	
    private static final Logger log = LoggerFactory.getLogger(LicenceKeyGenerator.class);

    /**
     * Generate 64 char hex string from hostname and email address
     * 
     * @param hostName the host name
     * @param macAddressShort the second key component
     * @return 64 char hex string
     */
    public static String generateKey(String hostName, String macAddressShort) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");

            //These are not case sensitive!
            
            final String h = hostName;
            final String m = macAddressShort;
            
            //To generate the keys we use a hard-coded alphabet.
            final String a = "GVCwxPQRcf2qTL8lmnyz1oEU5YSNHAvO4IghiFZa63DJK7pdeXbjk9BWMrstu0+/";
            
            int hl = h.length(), //hostname length
                ml = m.length(); //mac length
            
            //create constants from the alphabet
            final char x = a.charAt(hl - 5), 
                        y = a.charAt(ml),
                        z, w;

            if (ml < 30) {
                z = a.charAt(ml << 1);
            } else {
                z = a.charAt(ml - 1);
            }
            if (ml < 30) {
                w = a.charAt(ml + hl - 1);
            } else {
                w = a.charAt(ml - hl);
            }
            
            /* 
                Now we create the text we will actually hash
                The string is composed of 
                - mac and hostname, the shorter one padded from the alphabet
                - x, y, z, w constants 
                Certain elements in this string will be uppercase and some in lowercase
            */
            
            String hA, mA; //variables to hold the hostname and macs in the key

            if (ml > hl) {
                mA = m.toUpperCase();
                hA = h.concat(a.substring(hl, ml)).toUpperCase();
            } else if (hl > ml) {
                hA = h.toUpperCase();
                mA = m.concat(a.substring(ml, hl)).toUpperCase();
                ml = hl;
            } else {
                hA = h.toUpperCase();
                mA = m.toUpperCase();
            }

            //Now compose the string that will be hashed
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ml; i++) {
                switch (i % 4) {
                    case 0:
                    	sb.append(hA.charAt(i)).append(z).append(mA.charAt(i));
                        break;
                    case 1:
                        sb.append(x).append(mA.charAt(i)).append(hA.charAt(i));
                        break;
                    case 2:
                        sb.append(mA.charAt(i)).append(hA.charAt(i)).append(w);
                        break;
                    case 3:
                        sb.append(hA.charAt(i)).append(y).append(mA.charAt(i));
                        break;
                }
            }

            return toHexString(md.digest(sb.toString().getBytes()));
        } catch (Exception ex) {
            log.error("generateKey - " + ex.getMessage());
            return null;
        }
    }

    
    private static String reverse(String input) {
        final int len = input.length() - 1;
        StringBuilder reverseStringBuilder = new StringBuilder();
        for (int i = len; i >= 0; --i) {
            reverseStringBuilder.append(input.charAt(i));
        }
        return reverseStringBuilder.toString();
    }

    private static String toHexString(final byte[] bytes) {
       StringBuilder sb = new StringBuilder(bytes.length << 1);
       for (int i = 0; i < bytes.length; i++) {
          sb.append(hexDigit((bytes[i] >> 4)));
          sb.append(hexDigit((bytes[i] & 0x0f)));
       }
       return sb.toString();
    }

    private static char hexDigit(final int val) {
      int d = val & 0x0f;
      if (d >= 10) {
         return (char) (d - 10 + 'a');
      } else {
         return (char) (d + '0');
      }
    }

    /**
     * Generate the licence key checksum, a 64 char hex string.
     */
    public static String generateLicenceKey(String hostname, String macAddress, String email, int devices) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            char x, y, z, w;
            y = (char) ((devices / 1000) + 106); //1000's may be from 0 to 9 -> all digits are represented by lowercase
            x = (char) (((devices % 1000) / 100) + 68); //100's may be frrom 0 to 9 -> all digits represented uppercase
            z = (char) (113 - ((devices % 100) / 10)); //10's may be from 0 to 9 -> all digits represented by lowercase
            w = (char) (78 - (devices % 10)); //units may be from 0 to 9 -> all digits represented ny uppercase

            String email_ = email, hostname_ = macAddress;
            
            int e = email.length(); //email length
            int m = macAddress.length(); //mac length
            
            //pad the shorter value with characters of the first parameter
            if (m > e) {
                for (int i = e; i < m; i++) {
                    email_ = email_.concat("" + hostname.charAt(i));
                }
            } else if (e > m) {
                for (int i = m; i < e; i++) {
                    hostname_ = hostname_.concat("" + hostname.charAt(i));
                }
                m = e;
            }

            StringBuilder sb = new StringBuilder();

            String e_ = email_.toUpperCase(), mac = hostname_.toUpperCase();

            for (int i = 0; i < m; i++) {
                switch (i % 4) {
                    case 0:
                        sb.append(e_.charAt(i)).append(z).append(hostname_.charAt(i));
                        break;
                    case 1:
                        sb.append(y).append(email_.charAt(i)).append(mac.charAt(i));
                        break;
                    case 2:
                        sb.append(mac.charAt(i)).append(e_.charAt(i)).append(w);
                        break;
                    case 3:
                        sb.append(email_.charAt(i)).append(x).append(hostname_.charAt(i));
                        break;
                }
            }

            return toHexString(md.digest(reverse(sb.toString()).getBytes()));
        } catch (Exception ex) {
            log.error("generateLKey - " + ex.getMessage());
            return null;
        }
    }

    public static String generateExpiryKey(String licencekey, String hostname,    GregorianCalendar date, String monitor) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            String y = Integer.toString(date.get(Calendar.YEAR) * 3605) + monitor;
            y += Integer.toString((date.get(Calendar.MONTH) * 42791));
            y = y.concat(Integer.toString(date.get(Calendar.DAY_OF_YEAR) * 6321));

            StringBuilder sb = new StringBuilder();
            int d = date.get(Calendar.DAY_OF_MONTH);

            for (int i = 0; i < y.length(); i++) {
                sb.append(y.charAt(i));
                if (i < hostname.length()) {
                    sb.append(hostname.charAt(i));
                }
                sb.append(licencekey.charAt(d + i));
            }

            return toHexString(md.digest(reverse(sb.toString()).getBytes()));
        } catch (Exception ex) {
            log.error("generateEKey - " + ex.getMessage());
            return null;
        }
    }

}
