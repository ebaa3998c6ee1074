/*
 * Declares an empty final class with no members or permission constants.
 */
package com.crittercism.unityplugin;

public final class Manifest {
}
