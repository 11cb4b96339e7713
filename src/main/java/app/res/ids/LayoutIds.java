/*
 * Two lettered groups of named int values held as public static fields. The fields are not final,
 * so each read fetches the current value at run time rather than a constant fixed in the reader.
 * Every value lies between 2130903181 and 2130904530, below the values of the other id classes in
 * this package.
 */
package app.res.ids;

public abstract class LayoutIds {
	/**
	 * Upper group: A to L rise strictly from 2130904014 to 2130904530, all above the lower group.
	 */
	public static int layoutIdUpperA = 2130904014;
	public static int layoutIdUpperB = 2130904016;
	public static int layoutIdUpperC = 2130904036;
	public static int layoutIdUpperD = 2130904053;
	public static int layoutIdUpperE = 2130904178;
	public static int layoutIdUpperF = 2130904189;
	public static int layoutIdUpperG = 2130904224;
	public static int layoutIdUpperH = 2130904261;
	public static int layoutIdUpperI = 2130904262;
	public static int layoutIdUpperJ = 2130904365;
	public static int layoutIdUpperK = 2130904399;
	public static int layoutIdUpperL = 2130904530;
	
	/**
	 * Lower group: A to Z rise strictly and end at 2130904013, one below the first upper value, so
	 * the two groups do not overlap.
	 */
	public static int layoutIdLowerA = 2130903181;
	public static int layoutIdLowerB = 2130903267;
	public static int layoutIdLowerC = 2130903334;
	public static int layoutIdLowerD = 2130903350;
	public static int layoutIdLowerE = 2130903357;
	public static int layoutIdLowerF = 2130903425;
	public static int layoutIdLowerG = 2130903544;
	public static int layoutIdLowerH = 2130903545;
	public static int layoutIdLowerI = 2130903546;
	public static int layoutIdLowerJ = 2130903757;
	public static int layoutIdLowerK = 2130903758;
	public static int layoutIdLowerL = 2130903918;
	public static int layoutIdLowerM = 2130903919;
	public static int layoutIdLowerN = 2130903933;
	public static int layoutIdLowerO = 2130903941;
	public static int layoutIdLowerP = 2130903944;
	public static int layoutIdLowerQ = 2130903954;
	public static int layoutIdLowerR = 2130903961;
	public static int layoutIdLowerS = 2130903984;
	public static int layoutIdLowerT = 2130903998;
	public static int layoutIdLowerU = 2130904002;
	public static int layoutIdLowerV = 2130904004;
	public static int layoutIdLowerW = 2130904006;
	public static int layoutIdLowerX = 2130904007;
	public static int layoutIdLowerY = 2130904008;
	public static int layoutIdLowerZ = 2130904013;
}
