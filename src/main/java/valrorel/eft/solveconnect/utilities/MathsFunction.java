package valrorel.eft.solveconnect.utilities;

import java.math.BigDecimal;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.solveconnect.SolveConnectCore;

/**
  *
  * This class is used for misc mathematics functions.
  *
  */
public class MathsFunction
{

	/**
	 * Logs under the SolveConnectCore logger, so output appears with the core's log entries.
	 */
	private static final EPSLogger epsLogger = EPSLogger.getEPSLogger(SolveConnectCore.class);

	/**
	 * This method is used to check is a supplied number is non-zero.
	 * @param number The supplied number.
	 * @return true if supplied number is considered non-zero, otherwise false.
	 */
	public static boolean isNonZero(BigDecimal number)
	{
		return  (number != null) && (number.signum() != 0);
	}

	/**
	 * This method is used to convert a BigDecimal to a String of digits with the
	 * fractional part removed.
	 * e.g. 1.34 is returned as "134".
	 * For a null supplied number the empty string is returned.
	 * @param number The BigDecimal value which will be converted to a String.
	 * @return The converted number.
	 */
	public static String bigDecimalToText(BigDecimal number)
	{
        // Only the unscaled digits are used, so the result depends on scale: 1.34 gives "134", but
        // 1.340 gives "1340" and 1.3 gives "13". A caller should set the scale first.
        return number == null ? "" : number.unscaledValue().toString();
	}

	/**
	 * This method is used to convert a String of digits to a BigDecimal.
	 * @param numberText The String which will be converted to a BigDecimal.
	 * @param decimalPlaces The number of fractional decimal places.
	 * @return The converted number or null if it cannot be converted.
	 */
	public static BigDecimal currencyUnitTextToBigDecimal(String numberText, int decimalPlaces)
	{
		// Returns null on any parse failure, including a null or blank text, after logging the
		// error.
		BigDecimal value = null;

		try
		{
			value = new BigDecimal(numberText);
			// Text with no decimal point is taken to be in minor units. Text with a decimal point
			// is taken to be in major units already.
			boolean adjustScale = (value.scale() == 0);
			// setScale with no rounding mode throws if digits would be lost, for example "2.345"
			// at 2 places. That ends up in the catch and returns null.
			value = value.setScale(decimalPlaces);

			if (adjustScale && decimalPlaces > 0)
			{
				// Example at 2 places: "300" becomes 300.00 / 100 = 3.00. "2.00" skips this step
				// and stays 2.00.
				value = value.divide(new BigDecimal(Math.pow(10.0, decimalPlaces)));
			}
		}
		catch (Exception ex)
		{
		   epsLogger.error("textToBigDecimal. Exception ", ex);
		}

		return value;
	}

  	/**
	 * Test method.
	 * @param args
	 */
	public static void main(String[] args)
	{
		String[] values =
		{
		   "2.00",
		   "300",
		   "40.0",
		   "50.000",
		   "60.0000",
		   "700.00000",
		   "800",
		   "9000",
		   "40000",
		   "500000",
		};

		for (String value : values)
		{
			// With places = 2, "50.000" returns null because the scale cannot drop to 2, and then
			// toPlainString throws.
			System.out.println(value + "-->" + currencyUnitTextToBigDecimal(value, 2).toPlainString());
		}
	}
}
