/*
 * Names the eleven keys `parseLicence` and `fromMap` require.
 */
package com.bradano.e.licence;

enum LicenceKeyType {

    MKEY, ACN, XMPASS, LKEY, EKEY, MON, DEVS, EXP, XPS, AXPS, PORTAL;
}
