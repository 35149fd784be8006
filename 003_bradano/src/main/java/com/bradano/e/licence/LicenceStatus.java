package com.bradano.e.licence;

/**
 * What a licence server reply means, as set on {@link LicenceServerResponse#setResponseType(int)}.
 */
public final class LicenceStatus {
  /** No reply has been judged yet. */
  public static final int DEFAULT = 0;
  /** The licence stands; nothing to change. */
  public static final int CONTINUE = 1;
  /** The reply carries a new licence (the response details). */
  public static final int LICENCE_ISSUED = 2;
  /** The licence was updated: the reply carries its details. */
  public static final int UPDATE = LICENCE_ISSUED;
  /** The reply holds a key but no licence. */
  public static final int KEY_ONLY = 3;
  public static final int UNEXPECTED_RESPONSE = 4;
  public static final int EXPIRED = 5;
  public static final int INVALID = 6;
  /** No 200 reply from the server. */
  public static final int SERVER_ERROR = 7;

  private LicenceStatus() {
  }
}
