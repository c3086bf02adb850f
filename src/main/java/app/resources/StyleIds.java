/*
 * Keeps integer identifiers in mutable public static fields of an abstract class. Eight high
 * values are declared first, and then a lower run climbs to just below the first of them, so
 * declaration order is not numeric order.
 */
package app.resources;

public abstract class StyleIds
{

	/**
	 * The first eight fields rise from 2131952833 to 2131952909. 2131952909 is the largest value
	 * here, leaving 15530738 before Integer.MAX_VALUE is passed.
	 */
	public static int style_7f1304c1 = 2131952833;

	public static int style_7f1304c2 = 2131952834;

	public static int style_7f1304c5 = 2131952837;

	public static int style_7f1304c9 = 2131952841;

	public static int style_7f1304ca = 2131952842;

	public static int style_7f1304e2 = 2131952866;

	public static int style_7f130505 = 2131952901;

	public static int style_7f13050d = 2131952909;

	/**
	 * 2131951976 is the smallest value in the class. The fields from here ascend with gaps, such
	 * as 2131952056 to 2131952162.
	 */
	public static int style_7f130168 = 2131951976;

	public static int style_7f1301b8 = 2131952056;

	public static int style_7f130222 = 2131952162;

	public static int style_7f130269 = 2131952233;

	public static int style_7f13026f = 2131952239;

	public static int style_7f1302a2 = 2131952290;

	public static int style_7f1302a8 = 2131952296;

	public static int style_7f1302ae = 2131952302;

	public static int style_7f1302b6 = 2131952310;

	public static int style_7f1302b8 = 2131952312;

	public static int style_7f1302bc = 2131952316;

	public static int style_7f1302be = 2131952318;

	public static int style_7f1302c4 = 2131952324;

	public static int style_7f1303c1 = 2131952577;

	public static int style_7f1303c2 = 2131952578;

	public static int style_7f1303c3 = 2131952579;

	public static int style_7f1303c4 = 2131952580;

	public static int style_7f1303ca = 2131952586;

	public static int style_7f1303cb = 2131952587;

	public static int style_7f1303dc = 2131952604;

	public static int style_7f13043d = 2131952701;

	public static int style_7f130472 = 2131952754;

	public static int style_7f1304a0 = 2131952800;

	public static int style_7f1304a1 = 2131952801;

	public static int style_7f1304a9 = 2131952809;

	/**
	 * At 2131952823, the last field is ten below the first field's 2131952833, which ends the
	 * ascending run.
	 */
	public static int style_7f1304b7 = 2131952823;

}
