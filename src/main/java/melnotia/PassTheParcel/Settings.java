/*
 * Game settings live in static fields shared across the process and are not saved.
 */
package melnotia.PassTheParcel;

final class Settings {
	static int _minSeconds = 10;
	static int _maxSeconds = 20;
	static boolean _useSD = true;
	
	public static int GetMinDuration()
	{
		// Seconds become milliseconds: the default 10 gives 10000.
		return _minSeconds * 1000;
	}
	
	public static int GetMaxDuration()
	{
		return _maxSeconds * 1000;
	}
	
	public static int GetMinSeconds()
	{
		return _minSeconds;
	}
	
	public static int GetMaxSeconds()
	{
		return _maxSeconds;
	}
	
	public static boolean GetSD()
	{
		return _useSD;
	}
	
	public static void SetSD(boolean useSD)
	{
		_useSD = useSD;
	}
	
	public static void SetMinSeconds(int minSeconds)
	{
		_minSeconds = minSeconds;
	}
	
	public static void SetMaxSeconds(int maxSeconds)
	{
		_maxSeconds = maxSeconds;
	}
}
