/*
 * Holds a single mutable integer identifier in an abstract class that has no other members.
 */
package app.resources;

public abstract class MenuIds
{

	public static int menu_7f100002 = 2131755010;

}
