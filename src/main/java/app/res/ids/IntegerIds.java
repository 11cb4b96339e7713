/*
 * Holds one named int value as a public static field that any class reads directly.
 */
package app.res.ids;

public abstract class IntegerIds {
	public static int integerIdA = 2131361846;
}
