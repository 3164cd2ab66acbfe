/*
 * Holds string identifiers as mutable public static ints, each equal to the hex number in its
 * name, all built on the shared base 0x7F0E0000, which is 2131623936.
 */
package app.topics;

public abstract class StringRes
{
	/**
	 * The first value is the base itself, since the suffix 0000 adds nothing.
	 */
	public static int STRING_7F0E0000 = 2131623936;
	public static int STRING_7F0E0001 = 2131623937;
	public static int STRING_7F0E0002 = 2131623938;
	public static int STRING_7F0E0006 = 2131623942;
	public static int STRING_7F0E0007 = 2131623943;
	public static int STRING_7F0E0008 = 2131623944;
	public static int STRING_7F0E0009 = 2131623945;
	public static int STRING_7F0E000A = 2131623946;
	public static int STRING_7F0E000B = 2131623947;
	public static int STRING_7F0E000C = 2131623948;
	public static int STRING_7F0E000D = 2131623949;
	public static int STRING_7F0E000E = 2131623950;
	public static int STRING_7F0E0016 = 2131623958;
	public static int STRING_7F0E0017 = 2131623959;
	public static int STRING_7F0E0018 = 2131623960;
	public static int STRING_7F0E0019 = 2131623961;
	/**
	 * For the last entry, 2131623936 plus 0x1A (26) gives 2131623962.
	 */
	public static int STRING_7F0E001A = 2131623962;
}
