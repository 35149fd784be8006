package com.bradano.e.licence;

import com.bradano.http.HttpResponse;

/**
 * This model object holds the response which is returned by the Licence Servers
 * to a client. This wraps the actual HTTP Server response and indicates the
 * intent of the response.
 *
 */
public final class LicenceServerResponse extends HttpResponse {

  private int responseType = LicenceStatus.DEFAULT;
  private Licence responseDetails = null;

  /**
   * Copies status code, message and content from the given response. The response type starts at
   * LicenceStatus.DEFAULT and the details start as null.
   */
  public LicenceServerResponse(HttpResponse response) {
    super();
    this.setStatusCode(response.getStatusCode());
    this.setResponseMessage(response.getResponseMessage());
    this.setContent(response.getContent());
  }

  /**
   * @return the responseType
   */
  public final int getResponseType() {
    return responseType;
  }

  /**
   * @param rT
   *          the responseType to set
   */
  public final void setResponseType(final int rT) {
    responseType = rT;
  }

  /**
   * @return the responseDetails
   */
  public final Licence getResponseDetails() {
    return responseDetails;
  }

  /**
   * @param lic
   *          the responseDetails to set
   */
  public final void setResponseDetails(final Licence lic) {
    responseDetails = lic;
  }

  @Override
  public final String toString() {
    // responseDetails is not included in this output.
    return "LicenceServerResponse{repsonseType=" + responseType +
        ", httpResponseCode=" + super.getStatusCode() +
        ", responseMessage=" + super.getResponseMessage() +
        ", content=" + super.getContent() + "}";
  }

}
