package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;

/**
 * E-Gift Admin Request Interface
 */
public interface IEGiftAdminRequest extends IPOSMessage
{
	/**
	 * Set Total Amount
	 * @param totalAmount Total Amount in Minor units
	 */
	void setTotalAmount(BigDecimal totalAmount);
	
	/**
	 * Set Currency Code
	 * @param currencyCode Currency Code
	 */
	void setCurrencyCode(int currencyCode);
	
	/**
	 * Set Country Code (ISO ALpha-2 e.g. DE for Germany
	 * @param countryCode Country Code
	 */
	void setCountryCode(String countryCode);
}
