/*
 * Declares a fixed set of two serialization protocol constants.
 */
package com.welmerix;

public enum SerializeProtocol {
T_BINARY,
T_COMPACT,
}
