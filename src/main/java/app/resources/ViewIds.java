/*
 * Holds integer identifiers in mutable public static fields of an abstract class, read by name
 * elsewhere. A higher ascending run comes first, then interleaves with a lower run, and the lower
 * run finishes just below the first value. Declaration order therefore matches numeric order only
 * within each run.
 */
package app.resources;

public abstract class ViewIds
{

	/**
	 * The first sixteen fields ascend from 2131362193 to 2131362223. Any later field can be
	 * smaller than these.
	 */
	public static int view_7f0a0191 = 2131362193;

	public static int view_7f0a0192 = 2131362194;

	public static int view_7f0a0193 = 2131362195;

	public static int view_7f0a0196 = 2131362198;

	public static int view_7f0a019d = 2131362205;

	public static int view_7f0a019f = 2131362207;

	public static int view_7f0a01a3 = 2131362211;

	public static int view_7f0a01a6 = 2131362214;

	/**
	 * Seven consecutive values run here, 2131362215 through 2131362221. The next field skips to
	 * 2131362223.
	 */
	public static int view_7f0a01a7 = 2131362215;

	public static int view_7f0a01a8 = 2131362216;

	public static int view_7f0a01a9 = 2131362217;

	public static int view_7f0a01aa = 2131362218;

	public static int view_7f0a01ab = 2131362219;

	public static int view_7f0a01ac = 2131362220;

	public static int view_7f0a01ad = 2131362221;

	public static int view_7f0a01af = 2131362223;

	/**
	 * The higher run continues upward with larger gaps, for example 2131362338 to 2131362394.
	 */
	public static int view_7f0a0216 = 2131362326;

	public static int view_7f0a0221 = 2131362337;

	public static int view_7f0a0222 = 2131362338;

	public static int view_7f0a025a = 2131362394;

	public static int view_7f0a025b = 2131362395;

	public static int view_7f0a025d = 2131362397;

	public static int view_7f0a025e = 2131362398;

	public static int view_7f0a025f = 2131362399;

	public static int view_7f0a0260 = 2131362400;

	public static int view_7f0a0261 = 2131362401;

	/**
	 * 2131361925 is the smallest value in the class. From here a lower run alternates line by line
	 * with the end of the higher run.
	 */
	public static int view_7f0a0085 = 2131361925;

	public static int view_7f0a0262 = 2131362402;

	public static int view_7f0a0090 = 2131361936;

	public static int view_7f0a026e = 2131362414;

	public static int view_7f0a0092 = 2131361938;

	public static int view_7f0a027c = 2131362428;

	public static int view_7f0a009d = 2131361949;

	/**
	 * 2131362437 closes the higher run and is the largest value in the class. Every field after it
	 * belongs to the lower run.
	 */
	public static int view_7f0a0285 = 2131362437;

	/**
	 * The lower run continues alone, rising with gaps such as 2131361975 to 2131362098.
	 */
	public static int view_7f0a00a0 = 2131361952;

	public static int view_7f0a00a5 = 2131361957;

	public static int view_7f0a00b4 = 2131361972;

	public static int view_7f0a00b6 = 2131361974;

	public static int view_7f0a00b7 = 2131361975;

	public static int view_7f0a0132 = 2131362098;

	public static int view_7f0a014e = 2131362126;

	public static int view_7f0a016f = 2131362159;

	public static int view_7f0a0170 = 2131362160;

	public static int view_7f0a0171 = 2131362161;

	public static int view_7f0a0174 = 2131362164;

	public static int view_7f0a0176 = 2131362166;

	public static int view_7f0a0177 = 2131362167;

	public static int view_7f0a0179 = 2131362169;

	public static int view_7f0a0180 = 2131362176;

	public static int view_7f0a0188 = 2131362184;

	public static int view_7f0a018a = 2131362186;

	public static int view_7f0a018b = 2131362187;

	public static int view_7f0a018c = 2131362188;

	public static int view_7f0a018d = 2131362189;

	public static int view_7f0a018f = 2131362191;

	/**
	 * The last value, 2131362192, is one below the first field's 2131362193. Being non-final, it
	 * can still be reassigned at run time.
	 */
	public static int view_7f0a0190 = 2131362192;

}
