/*
 * Holds two colour identifiers as int values, and each value equals the hex number in its name.
 */
package app.topics;

public abstract class ColorRes
{
	public static int COLOR_7F100006 = 2131755014;
	public static int COLOR_7F1000A8 = 2131755176;
}
