/*
 * Holds ten integer identifiers in mutable public static fields of an abstract class. They are
 * declared in ascending numeric order, from 2131230868 up to 2131231112.
 */
package app.resources;

public abstract class DrawableIds
{

	public static int drawable_7f080094 = 2131230868;

	public static int drawable_7f08010e = 2131230990;

	public static int drawable_7f080110 = 2131230992;

	public static int drawable_7f080164 = 2131231076;

	/**
	 * Three consecutive values, 2131231076 to 2131231078, sit together here.
	 */
	public static int drawable_7f080165 = 2131231077;

	public static int drawable_7f080166 = 2131231078;

	public static int drawable_7f08016f = 2131231087;

	public static int drawable_7f080172 = 2131231090;

	public static int drawable_7f080178 = 2131231096;

	public static int drawable_7f080188 = 2131231112;

}
