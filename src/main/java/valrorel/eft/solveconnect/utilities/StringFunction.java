package valrorel.eft.solveconnect.utilities;

/**
 * This class is used for misc functions relating to strings.
 * 
 */
public class StringFunction
{
	/**
	 * This method is used to check is a string has non-zero length. 
	 * A null string returns false.
	 * @param text the text to be checked.
	 * @return true if supplied string has a non-zero length, otherwise false.
	 */
	public static boolean nonZeroLength(String text)
	{
		// Uses trim, so whitespace-only text counts as having zero length.
		return (text != null) && text.trim().length() > 0;
	}
	
	/**
	 * This method is used to check is a string has zero length. 
	 * A null string returns true.
	 * @param text the text to be checked.
	 * @return true if supplied string has a zero length or is null, otherwise false.
	 */
	public static boolean nullOrEmpty(String text)
	{
		return (text == null) || text.trim().length() == 0;
	}	
}
