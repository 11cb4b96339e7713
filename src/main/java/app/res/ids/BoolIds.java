/*
 * Six named int values held as public static fields, rising strictly from A to F, so each is
 * distinct.
 */
package app.res.ids;

public abstract class BoolIds {
	public static int boolIdA = 2131034201;
	public static int boolIdB = 2131034995;
	public static int boolIdC = 2131035020;
	public static int boolIdD = 2131035047;
	public static int boolIdE = 2131035048;
	public static int boolIdF = 2131035051;
}
