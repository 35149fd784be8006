/*
 * Names five failure kinds as plain enum constants, without fields or behaviour.
 */
package com.bradano.command2;

/**
 * Error codes
 *
 */
enum ErrorCode {

	InternalError,
	DeviceDetailsMismatch,
	DeviceNotReachable,
	LocalProxyNotInstalled,
	LocalProxyNotAvailable
}
