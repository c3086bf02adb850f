/*
 * Holds integer identifiers as public static fields of an abstract class. Other code reads them by
 * field name. There are no methods and no instance state, so these class-wide values are the only
 * state, and no call order applies.
 */
package app.resources;

/**
 * Abstract with no constructor of its own, so it can't be instantiated directly, but every member
 * is static and needs no instance. The fields are int but not final, so they are not compile-time
 * constants.
 */
public abstract class AttrIds
{

	/**
	 * Because the field isn't final, each read fetches the current value at run time rather than
	 * one copied into the caller at compile time. Any assignment changes what every later reader
	 * in the same class loader sees.
	 */
	public static int attr_7f04012f = 2130968879;

	/**
	 * Non-final ints can't be used as switch case labels or as annotation values, so code that
	 * matches a value against these fields has to compare with if/else.
	 */
	public static int attr_7f0403ae = 2130969518;

	/**
	 * Declarations alternate between a lower run that starts at 2130968879 and a higher run that
	 * starts at 2130969518. Source order is therefore not numeric order, and nothing should assume
	 * the fields are sorted.
	 */
	public static int attr_7f040130 = 2130968880;

	public static int attr_7f0403b0 = 2130969520;

	public static int attr_7f040131 = 2130968881;

	public static int attr_7f0403b1 = 2130969521;

	public static int attr_7f040132 = 2130968882;

	public static int attr_7f0403b4 = 2130969524;

	public static int attr_7f040133 = 2130968883;

	public static int attr_7f0403c4 = 2130969540;

	public static int attr_7f040134 = 2130968884;

	public static int attr_7f0403d5 = 2130969557;

	public static int attr_7f040136 = 2130968886;

	public static int attr_7f040464 = 2130969700;

	public static int attr_7f040138 = 2130968888;

	public static int attr_7f04046f = 2130969711;

	public static int attr_7f040139 = 2130968889;

	public static int attr_7f04049e = 2130969758;

	public static int attr_7f04013a = 2130968890;

	public static int attr_7f0404c0 = 2130969792;

	/**
	 * Values skip numbers: 2130968890 above is followed by 2130968892 here. A field's value can't
	 * be worked out by adding one to its neighbour's.
	 */
	public static int attr_7f04013c = 2130968892;

	public static int attr_7f0404c1 = 2130969793;

	public static int attr_7f04013d = 2130968893;

	public static int attr_7f0404c3 = 2130969795;

	public static int attr_7f04013e = 2130968894;

	public static int attr_7f0404c4 = 2130969796;

	public static int attr_7f04013f = 2130968895;

	public static int attr_7f0404c5 = 2130969797;

	public static int attr_7f040140 = 2130968896;

	public static int attr_7f0404c6 = 2130969798;

	public static int attr_7f040142 = 2130968898;

	public static int attr_7f04052e = 2130969902;

	public static int attr_7f040143 = 2130968899;

	public static int attr_7f040550 = 2130969936;

	public static int attr_7f040144 = 2130968900;

	public static int attr_7f0405da = 2130970074;

	/**
	 * The higher run ended with 2130970074 above. From here the lower run is listed alone, going
	 * up by one from 2130968901 to 2130968907 and then skipping to 2130968909.
	 */
	public static int attr_7f040145 = 2130968901;

	public static int attr_7f040146 = 2130968902;

	public static int attr_7f040147 = 2130968903;

	public static int attr_7f040148 = 2130968904;

	public static int attr_7f040149 = 2130968905;

	public static int attr_7f04014a = 2130968906;

	public static int attr_7f04014b = 2130968907;

	public static int attr_7f04014d = 2130968909;

	/**
	 * A third, smaller run interleaves from here on. 2130968641 is below every value declared
	 * above it, so the first field does not hold the class minimum.
	 */
	public static int attr_7f040041 = 2130968641;

	public static int attr_7f04014e = 2130968910;

	public static int attr_7f04006b = 2130968683;

	public static int attr_7f04014f = 2130968911;

	public static int attr_7f040091 = 2130968721;

	public static int attr_7f040150 = 2130968912;

	public static int attr_7f040092 = 2130968722;

	public static int attr_7f040186 = 2130968966;

	public static int attr_7f040093 = 2130968723;

	public static int attr_7f0401d7 = 2130969047;

	public static int attr_7f040094 = 2130968724;

	public static int attr_7f0401d8 = 2130969048;

	public static int attr_7f0400ea = 2130968810;

	public static int attr_7f0401d9 = 2130969049;

	public static int attr_7f04010c = 2130968844;

	public static int attr_7f0401de = 2130969054;

	public static int attr_7f04010d = 2130968845;

	public static int attr_7f0402ac = 2130969260;

	/**
	 * Assignments to these fields use no volatile or synchronization, so a value written by one
	 * thread may not be seen at once by another thread that reads it.
	 */
	public static int attr_7f04010e = 2130968846;

	public static int attr_7f0402ad = 2130969261;

	public static int attr_7f04010f = 2130968847;

	public static int attr_7f0402bd = 2130969277;

	public static int attr_7f04011c = 2130968860;

	public static int attr_7f04034e = 2130969422;

	public static int attr_7f04011d = 2130968861;

	public static int attr_7f04034f = 2130969423;

	public static int attr_7f040121 = 2130968865;

	public static int attr_7f04035d = 2130969437;

	public static int attr_7f040122 = 2130968866;

	public static int attr_7f040365 = 2130969445;

	public static int attr_7f040123 = 2130968867;

	public static int attr_7f040368 = 2130969448;

	public static int attr_7f040124 = 2130968868;

	public static int attr_7f040372 = 2130969458;

	public static int attr_7f040125 = 2130968869;

	public static int attr_7f040379 = 2130969465;

	public static int attr_7f040126 = 2130968870;

	public static int attr_7f040390 = 2130969488;

	public static int attr_7f040128 = 2130968872;

	public static int attr_7f04039e = 2130969502;

	public static int attr_7f040129 = 2130968873;

	public static int attr_7f0403a2 = 2130969506;

	public static int attr_7f04012a = 2130968874;

	public static int attr_7f0403a4 = 2130969508;

	public static int attr_7f04012b = 2130968875;

	public static int attr_7f0403a6 = 2130969510;

	public static int attr_7f04012c = 2130968876;

	public static int attr_7f0403a7 = 2130969511;

	public static int attr_7f04012d = 2130968877;

	public static int attr_7f0403a8 = 2130969512;

	public static int attr_7f04012e = 2130968878;

	/**
	 * Values sit close to Integer.MAX_VALUE (2147483647). The largest here, 2130970074, leaves
	 * 16513573 of headroom, so adding a bigger offset wraps to a negative int without any error.
	 */
	public static int attr_7f0403ad = 2130969517;

}
