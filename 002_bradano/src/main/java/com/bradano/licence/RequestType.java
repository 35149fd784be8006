package com.bradano.licence;

public final class RequestType {

	public final static int TYPE_ONE = 1;
	private static int TYPE_TWO = 2;
	public final static int TYPE_THREE = 3;
	/** A request for an activation key, the type the service sends with its key. */
	public final static int ACTIVATION_KEY = TYPE_ONE;
	private static final int[] types = {TYPE_ONE, TYPE_TWO, TYPE_THREE};

}
