/*
 * Sixteen named int values kept as public static fields of an abstract class and read by name,
 * without an instance.
 */
package app.res.ids;

public abstract class ArrayIds {
	/**
	 * Values rise strictly from A (2131951939) to P (2131952867), so no two fields are equal.
	 */
	public static int arrayIdA = 2131951939;
	public static int arrayIdB = 2131952537;
	public static int arrayIdC = 2131952544;
	public static int arrayIdD = 2131952545;
	public static int arrayIdE = 2131952659;
	public static int arrayIdF = 2131952712;
	public static int arrayIdG = 2131952759;
	public static int arrayIdH = 2131952767;
	public static int arrayIdI = 2131952781;
	public static int arrayIdJ = 2131952791;
	public static int arrayIdK = 2131952792;
	public static int arrayIdL = 2131952799;
	public static int arrayIdM = 2131952800;
	public static int arrayIdN = 2131952824;
	public static int arrayIdO = 2131952859;
	public static int arrayIdP = 2131952867;
}
