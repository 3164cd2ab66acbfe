/*
 * Holds one dimension identifier, whose value 2131689568 is 0x7F0F0060 written in decimal.
 */
package app.topics;

public abstract class DimenRes
{
	public static int DIMEN_7F0F0060 = 2131689568;
}
