package app.resources;

public abstract class ResourceIds{
	public static final int styleIdFirst = 2131951621;
	public static final int styleIdSecond = 2131952024;
	public static final int styleIdThird = 2131952036;
	public static final int styleIdFourth = 2131952037;
}
