/*
 * Lists twenty-two integer identifiers as mutable public static fields of an abstract class. They
 * are declared in ascending numeric order, from 2131558431 up to 2131558513.
 */
package app.resources;

public abstract class LayoutIds
{

	public static int layout_7f0d001f = 2131558431;

	public static int layout_7f0d0020 = 2131558432;

	/**
	 * Values are not contiguous. 2131558432 above jumps to 2131558443 here, which starts a run of
	 * three consecutive values up to 2131558445.
	 */
	public static int layout_7f0d002b = 2131558443;

	public static int layout_7f0d002c = 2131558444;

	public static int layout_7f0d002d = 2131558445;

	public static int layout_7f0d0042 = 2131558466;

	public static int layout_7f0d0043 = 2131558467;

	public static int layout_7f0d004a = 2131558474;

	public static int layout_7f0d004b = 2131558475;

	public static int layout_7f0d004c = 2131558476;

	public static int layout_7f0d004e = 2131558478;

	public static int layout_7f0d004f = 2131558479;

	public static int layout_7f0d0050 = 2131558480;

	public static int layout_7f0d0061 = 2131558497;

	public static int layout_7f0d0062 = 2131558498;

	public static int layout_7f0d0063 = 2131558499;

	public static int layout_7f0d0065 = 2131558501;

	public static int layout_7f0d0067 = 2131558503;

	public static int layout_7f0d006a = 2131558506;

	public static int layout_7f0d006b = 2131558507;

	public static int layout_7f0d0070 = 2131558512;

	/**
	 * The last and largest value. Being non-final, it can still be reassigned at run time by any
	 * code that reaches this public field.
	 */
	public static int layout_7f0d0071 = 2131558513;

}
