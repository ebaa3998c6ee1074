/*
 * Holds the RECEIVE_ADM_MESSAGE permission name as a compile-time string constant for this
 * package.
 */
package com.obtarel.west.TransformersBattleTactics;

public final class Manifest {
	public static final class permission {
		public static final String RECEIVE_ADM_MESSAGE = "com.obtarel.west.TransformersBattleTactics.permission.RECEIVE_ADM_MESSAGE";
	}
}
