/*
 * Nine named int values held as public static fields, read by name without creating an instance.
 */
package app.res.ids;

public abstract class DimenIds {
	public static int dimenIdA = 2131165356;
	public static int dimenIdB = 2131165401;
	public static int dimenIdC = 2131165403;
	public static int dimenIdD = 2131165411;
	public static int dimenIdE = 2131165412;
	public static int dimenIdF = 2131165413;
	public static int dimenIdG = 2131165422;
	public static int dimenIdH = 2131165425;
	public static int dimenIdI = 2131165447;
}
