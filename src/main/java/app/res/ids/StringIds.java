/*
 * Eighteen named int values held as public static fields, read by name with no instance.
 */
package app.res.ids;

public abstract class StringIds {
	/**
	 * A to R rise strictly, with gaps, from 2131492909 to 2131492959, so letter order matches
	 * numeric order and no value repeats.
	 */
	public static int stringIdA = 2131492909;
	public static int stringIdB = 2131492910;
	public static int stringIdC = 2131492911;
	public static int stringIdD = 2131492928;
	public static int stringIdE = 2131492929;
	public static int stringIdF = 2131492930;
	public static int stringIdG = 2131492932;
	public static int stringIdH = 2131492933;
	public static int stringIdI = 2131492934;
	public static int stringIdJ = 2131492943;
	public static int stringIdK = 2131492944;
	public static int stringIdL = 2131492945;
	public static int stringIdM = 2131492947;
	public static int stringIdN = 2131492949;
	public static int stringIdO = 2131492952;
	public static int stringIdP = 2131492953;
	public static int stringIdQ = 2131492958;
	public static int stringIdR = 2131492959;
}
