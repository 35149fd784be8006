/*
 * Integer codes for four request actions; only ACTION_TWO is public, serving as LicenceRequest's
 * default action.
 */
package com.bradano.e.licence;

public final class RequestAction {

  private static int ACTION_ONE = 1;
  public static final int ACTION_TWO = 2;
  private static int ACTION_THREE = 3;
  private static int ACTION_FOUR = 4;

  private static final int[] ACTIONS = new int[] {ACTION_ONE, ACTION_TWO, ACTION_THREE, ACTION_FOUR};

}
