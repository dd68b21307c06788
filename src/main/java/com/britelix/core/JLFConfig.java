/*
 * Declares an empty class with no fields or methods.
 */
package com.britelix.core;

public class JLFConfig {

}
