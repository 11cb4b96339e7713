/*
 * Twenty-five named int values held as public static fields. Since they are not final, any
 * assignment elsewhere changes the value every later reader sees.
 */
package app.res.ids;

public abstract class StyleIds {
	/**
	 * A to Y rise strictly from 2131886114 to 2131886329. Q through W are consecutive, 2131886293
	 * to 2131886299, so neighbours there differ by exactly one.
	 */
	public static int styleIdA = 2131886114;
	public static int styleIdB = 2131886160;
	public static int styleIdC = 2131886161;
	public static int styleIdD = 2131886162;
	public static int styleIdE = 2131886163;
	public static int styleIdF = 2131886185;
	public static int styleIdG = 2131886187;
	public static int styleIdH = 2131886255;
	public static int styleIdI = 2131886256;
	public static int styleIdJ = 2131886257;
	public static int styleIdK = 2131886258;
	public static int styleIdL = 2131886271;
	public static int styleIdM = 2131886272;
	public static int styleIdN = 2131886277;
	public static int styleIdO = 2131886278;
	public static int styleIdP = 2131886286;
	public static int styleIdQ = 2131886293;
	public static int styleIdR = 2131886294;
	public static int styleIdS = 2131886295;
	public static int styleIdT = 2131886296;
	public static int styleIdU = 2131886297;
	public static int styleIdV = 2131886298;
	public static int styleIdW = 2131886299;
	public static int styleIdX = 2131886312;
	public static int styleIdY = 2131886329;
}
