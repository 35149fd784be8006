/*
 * Declares an empty, package-private final class with no members.
 */
package com.bradano.db;

final class DbHelper {
}
