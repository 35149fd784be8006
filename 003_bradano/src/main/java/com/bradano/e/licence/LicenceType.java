/*
 * Integer codes for three licence types; LicenceRequest defaults its type to TYPE_THREE.
 */
package com.bradano.e.licence;

public final class LicenceType {

  public static final int TYPE_ONE = 1;
  public static final int TYPE_TWO = 2;
  public static final int TYPE_THREE = 3;

  private static final int[] TYPES = new int[] {TYPE_ONE, TYPE_TWO, TYPE_THREE};

}
