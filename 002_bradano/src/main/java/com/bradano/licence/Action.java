package com.bradano.licence;

public enum Action {
	/**
	 * Test whether a licence is available for a computer.
	 */
	CheckLicenceAvailable,
    ActionParameterUnused,
    ActionParameterHasInvalidValue, //means the request has an invalid action variable
    /**
     * Poll to determine if the server is running
     */
    IsServerAlive; 
}
