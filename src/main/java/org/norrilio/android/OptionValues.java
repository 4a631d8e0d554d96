/*
 * Holds one app-wide option as a mutable static that other code reads directly.
 */
package org.norrilio.android;

public class OptionValues {

	/**
	 * The user manual; the login screen shows its button only when this is set.
	 */
	public static String manualUrl = "https://app.assethub.example/manual";
}
