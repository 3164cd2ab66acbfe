/*
 * Holds the layout identifiers as mutable public static ints. The class is abstract, so it cannot
 * be created with new, and its fields are read statically. Each value is the hexadecimal number in
 * the field's name written in decimal. They all share the 0x7F0B0000 prefix, which is 2131427328,
 * and differ only in the low byte.
 */
package app.topics;

/**
 * The fields are not final, so they are not compile-time constants: readers see whatever value is
 * current at run time, and these names cannot be used as switch case labels.
 */
public abstract class LayoutRes
{
	/**
	 * Worked example: 0x7F0B0045 is 2131427328 plus 0x45 (69), which gives 2131427397; when
	 * editing either a name or a value, keep the two in step.
	 */
	public static int LAYOUT_7F0B0045 = 2131427397;
	/**
	 * The declarations alternate between a lower run (suffixes 0x45 to 0x60) and a higher run
	 * (0x8F upward), and their order has no effect because no initializer reads another field.
	 */
	public static int LAYOUT_7F0B008F = 2131427471;
	public static int LAYOUT_7F0B0046 = 2131427398;
	public static int LAYOUT_7F0B0090 = 2131427472;
	public static int LAYOUT_7F0B0047 = 2131427399;
	public static int LAYOUT_7F0B0092 = 2131427474;
	public static int LAYOUT_7F0B0048 = 2131427400;
	public static int LAYOUT_7F0B0093 = 2131427475;
	public static int LAYOUT_7F0B0049 = 2131427401;
	public static int LAYOUT_7F0B0094 = 2131427476;
	public static int LAYOUT_7F0B004A = 2131427402;
	public static int LAYOUT_7F0B0099 = 2131427481;
	public static int LAYOUT_7F0B004C = 2131427404;
	public static int LAYOUT_7F0B009A = 2131427482;
	public static int LAYOUT_7F0B004E = 2131427406;
	public static int LAYOUT_7F0B004F = 2131427407;
	public static int LAYOUT_7F0B0050 = 2131427408;
	public static int LAYOUT_7F0B0051 = 2131427409;
	public static int LAYOUT_7F0B0052 = 2131427410;
	public static int LAYOUT_7F0B0053 = 2131427411;
	public static int LAYOUT_7F0B0054 = 2131427412;
	public static int LAYOUT_7F0B0055 = 2131427413;
	public static int LAYOUT_7F0B0056 = 2131427414;
	public static int LAYOUT_7F0B0057 = 2131427415;
	public static int LAYOUT_7F0B0058 = 2131427416;
	public static int LAYOUT_7F0B0059 = 2131427417;
	public static int LAYOUT_7F0B005A = 2131427418;
	public static int LAYOUT_7F0B005B = 2131427419;
	public static int LAYOUT_7F0B005C = 2131427420;
	public static int LAYOUT_7F0B005D = 2131427421;
	public static int LAYOUT_7F0B005E = 2131427422;
	public static int LAYOUT_7F0B005F = 2131427423;
	public static int LAYOUT_7F0B0060 = 2131427424;
	/**
	 * Here the lower run restarts at 0x1F: 0x7F0B001F is 2131427328 plus 31, which gives
	 * 2131427359, while its partner 0x7F0B0063 adds 99 for 2131427427.
	 */
	public static int LAYOUT_7F0B001F = 2131427359;
	public static int LAYOUT_7F0B0063 = 2131427427;
	public static int LAYOUT_7F0B0020 = 2131427360;
	public static int LAYOUT_7F0B0064 = 2131427428;
	public static int LAYOUT_7F0B0021 = 2131427361;
	public static int LAYOUT_7F0B0065 = 2131427429;
	public static int LAYOUT_7F0B0024 = 2131427364;
	public static int LAYOUT_7F0B0066 = 2131427430;
	public static int LAYOUT_7F0B0025 = 2131427365;
	public static int LAYOUT_7F0B0067 = 2131427431;
	public static int LAYOUT_7F0B0026 = 2131427366;
	public static int LAYOUT_7F0B0068 = 2131427432;
	public static int LAYOUT_7F0B0027 = 2131427367;
	public static int LAYOUT_7F0B0069 = 2131427433;
	public static int LAYOUT_7F0B0028 = 2131427368;
	public static int LAYOUT_7F0B006A = 2131427434;
	public static int LAYOUT_7F0B002D = 2131427373;
	public static int LAYOUT_7F0B006B = 2131427435;
	public static int LAYOUT_7F0B002E = 2131427374;
	public static int LAYOUT_7F0B006C = 2131427436;
	public static int LAYOUT_7F0B002F = 2131427375;
	public static int LAYOUT_7F0B007B = 2131427451;
	public static int LAYOUT_7F0B0031 = 2131427377;
	public static int LAYOUT_7F0B007D = 2131427453;
	public static int LAYOUT_7F0B0032 = 2131427378;
	public static int LAYOUT_7F0B007E = 2131427454;
	public static int LAYOUT_7F0B0033 = 2131427379;
	public static int LAYOUT_7F0B007F = 2131427455;
	public static int LAYOUT_7F0B0034 = 2131427380;
	public static int LAYOUT_7F0B0081 = 2131427457;
	public static int LAYOUT_7F0B0035 = 2131427381;
	public static int LAYOUT_7F0B0082 = 2131427458;
	public static int LAYOUT_7F0B0037 = 2131427383;
	public static int LAYOUT_7F0B0083 = 2131427459;
	public static int LAYOUT_7F0B0038 = 2131427384;
	public static int LAYOUT_7F0B0084 = 2131427460;
	public static int LAYOUT_7F0B003A = 2131427386;
	public static int LAYOUT_7F0B0085 = 2131427461;
	public static int LAYOUT_7F0B003B = 2131427387;
	public static int LAYOUT_7F0B0086 = 2131427462;
	public static int LAYOUT_7F0B003C = 2131427388;
	public static int LAYOUT_7F0B0087 = 2131427463;
	public static int LAYOUT_7F0B003F = 2131427391;
	public static int LAYOUT_7F0B0089 = 2131427465;
	public static int LAYOUT_7F0B0040 = 2131427392;
	public static int LAYOUT_7F0B008B = 2131427467;
	public static int LAYOUT_7F0B0041 = 2131427393;
	public static int LAYOUT_7F0B008C = 2131427468;
	public static int LAYOUT_7F0B0042 = 2131427394;
	public static int LAYOUT_7F0B008D = 2131427469;
	public static int LAYOUT_7F0B0043 = 2131427395;
	/**
	 * The last entry, 0x7F0B008E, is 2131427328 plus 142, which gives 2131427470; every value here
	 * stays below Integer.MAX_VALUE, so none overflows the int type.
	 */
	public static int LAYOUT_7F0B008E = 2131427470;
}
