package com.obtarel.west.lcd.sdk;

public final class Manifest {
	public static final class permission {
		/**
		 * Same value as the permission constant in the application package's Manifest.
		 */
		public static final String RECEIVE_ADM_MESSAGE = "com.obtarel.west.TransformersBattleTactics.permission.RECEIVE_ADM_MESSAGE";
	}
}
