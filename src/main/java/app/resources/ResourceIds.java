/*
 * Groups four fixed int ID constants in an abstract class so they are read by class name.
 */
package app.resources;

public abstract class ResourceIds{
	public static final int dimenIdFirst = 2131951621;
	public static final int dimenIdSecond = 2131952024;
	public static final int dimenIdThird = 2131952036;
	public static final int dimenIdFourth = 2131952037;
}
