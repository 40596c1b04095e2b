/*
 * Declares a public class with no fields or methods.
 */
package com.prilano.sport.utils;

public class ModificationKey {

}
