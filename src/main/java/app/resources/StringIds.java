/*
 * Stores integer identifiers in mutable public static fields of an abstract class, read by name
 * elsewhere. The order wraps: six high values come first, then the rest climb from the lowest
 * value back up to just below the first.
 */
package app.resources;

public abstract class StringIds
{

	/**
	 * The first six fields rise from 2131886439 to 2131886474. Each value after them is smaller
	 * than this one.
	 */
	public static int string_7f120167 = 2131886439;

	public static int string_7f120168 = 2131886440;

	public static int string_7f120169 = 2131886441;

	public static int string_7f12016a = 2131886442;

	public static int string_7f120179 = 2131886457;

	public static int string_7f12018a = 2131886474;

	/**
	 * 2131886114 is the smallest value in the class. From here the fields rise steadily to
	 * 2131886438, one below the first field's value.
	 */
	public static int string_7f120022 = 2131886114;

	public static int string_7f120023 = 2131886115;

	public static int string_7f120024 = 2131886116;

	public static int string_7f120052 = 2131886162;

	public static int string_7f120053 = 2131886163;

	public static int string_7f120054 = 2131886164;

	public static int string_7f120055 = 2131886165;

	public static int string_7f120060 = 2131886176;

	public static int string_7f1200a6 = 2131886246;

	public static int string_7f1200ba = 2131886266;

	public static int string_7f1200bc = 2131886268;

	public static int string_7f120133 = 2131886387;

	public static int string_7f12013e = 2131886398;

	public static int string_7f12013f = 2131886399;

	public static int string_7f120140 = 2131886400;

	public static int string_7f120141 = 2131886401;

	public static int string_7f120142 = 2131886402;

	public static int string_7f120143 = 2131886403;

	public static int string_7f12014e = 2131886414;

	public static int string_7f12014f = 2131886415;

	public static int string_7f120154 = 2131886420;

	public static int string_7f120155 = 2131886421;

	public static int string_7f12015d = 2131886429;

	public static int string_7f120164 = 2131886436;

	public static int string_7f120165 = 2131886437;

	/**
	 * The last field, one below the first field's 2131886439. That closes the wrap-around in
	 * declaration order.
	 */
	public static int string_7f120166 = 2131886438;

}
