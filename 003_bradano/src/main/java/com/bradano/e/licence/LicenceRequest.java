package com.bradano.e.licence;

import lombok.extern.slf4j.Slf4j;

/**
 * Model holding the details of a licence request.
 */
@Slf4j
public class LicenceRequest {
  /**
   * Holds a type of TYPE_THREE and an action of ACTION_TWO until set otherwise.
   */
  private String key = null;
  private int type = LicenceType.TYPE_THREE;
  private String email = null;
  private String provider = null;
  private String version = null;
  private int count = 0;
  private boolean changed = false;
  private int action = RequestAction.ACTION_TWO;
  private String originatingIP = "";

  /**
   * @return the key
   */
  public final String getKey() {
    return key;
  }

  /**
   * @param k
   *          the key to set
   * @param t
   *          the type to set
   */
  public final void setKeyAndType(final String k, final int t) {
    // Key and type are always set together.
    key = k;
    type = t;
  }

  /**
   * @return the email
   */
  public final String getEmail() {
    return email;
  }

  /**
   * @param em
   *          the email to set
   */
  public final void setEmail(final String em) {
    email = em;
  }

  /**
   * @return the provider
   */
  public final String getProvider() {
    return provider;
  }

  /**
   * @param pr
   *          the provider to set
   */
  public final void setProvider(final String pr) {
    provider = pr;
  }

  /**
   * @return the version
   */
  public final String getVersion() {
    return version;
  }

  /**
   * @param v
   *          the version to set
   */
  public final void setVersion(final String v) {
    version = v;
  }

  /**
   * @return the count
   */
  public final int getCount() {
    return count;
  }

  /**
   * @param c
   *          the count to set
   */
  public final void setCount(final int c) {
    count = c;
  }

  @Override
  public String toString() {
    // The output includes the email and the originating IP, so logging this object writes them
    // out.
    return "LicenceRequest{Key=" + key + ", Type=" + type + ", email=" + email + ", provider=" + provider
        + ", version=" + version + ", count=" + count + ", changed=" + changed + ", action=" + action
        + ", originatingIP=" + originatingIP + "}";
  }

}
