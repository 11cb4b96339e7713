/*
 * Two lettered groups of named int values held as public static fields of an abstract class, read
 * by name with no instance. The fields are not final, so a read gets whatever value is current at
 * run time. All values fall between 2131296389 and 2131296824, a range no other id class in this
 * package shares.
 */
package app.res.ids;

public abstract class ViewIds {
	/**
	 * Upper group: A to P rise strictly from 2131296599 to 2131296824, each above every lower
	 * value.
	 */
	public static int viewIdUpperA = 2131296599;
	public static int viewIdUpperB = 2131296606;
	public static int viewIdUpperC = 2131296608;
	public static int viewIdUpperD = 2131296612;
	public static int viewIdUpperE = 2131296728;
	public static int viewIdUpperF = 2131296739;
	public static int viewIdUpperG = 2131296740;
	public static int viewIdUpperH = 2131296792;
	public static int viewIdUpperI = 2131296793;
	public static int viewIdUpperJ = 2131296795;
	public static int viewIdUpperK = 2131296796;
	public static int viewIdUpperL = 2131296797;
	public static int viewIdUpperM = 2131296798;
	public static int viewIdUpperN = 2131296799;
	public static int viewIdUpperO = 2131296800;
	public static int viewIdUpperP = 2131296824;

	/**
	 * Lower group: A to Z rise strictly from 2131296389 to 2131296596, two short of the upper
	 * group's first value, so 2131296597 and 2131296598 belong to no field here.
	 */
	public static int viewIdLowerA = 2131296389;
	public static int viewIdLowerB = 2131296400;
	public static int viewIdLowerC = 2131296402;
	public static int viewIdLowerD = 2131296410;
	public static int viewIdLowerE = 2131296437;
	public static int viewIdLowerF = 2131296438;
	public static int viewIdLowerG = 2131296497;
	public static int viewIdLowerH = 2131296530;
	public static int viewIdLowerI = 2131296562;
	public static int viewIdLowerJ = 2131296563;
	public static int viewIdLowerK = 2131296564;
	public static int viewIdLowerL = 2131296567;
	public static int viewIdLowerM = 2131296569;
	public static int viewIdLowerN = 2131296570;
	public static int viewIdLowerO = 2131296572;
	public static int viewIdLowerP = 2131296579;
	public static int viewIdLowerQ = 2131296585;
	public static int viewIdLowerR = 2131296587;
	public static int viewIdLowerS = 2131296588;
	public static int viewIdLowerT = 2131296589;
	public static int viewIdLowerU = 2131296590;
	public static int viewIdLowerV = 2131296592;
	public static int viewIdLowerW = 2131296593;
	public static int viewIdLowerX = 2131296594;
	public static int viewIdLowerY = 2131296595;
	public static int viewIdLowerZ = 2131296596;
}
