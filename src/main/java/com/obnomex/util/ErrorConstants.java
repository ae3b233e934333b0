package com.obnomex.util;

/**
 * Base of the classes that hold shared error constants as static fields.
 */
public class ErrorConstants {
}
