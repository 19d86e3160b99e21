package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;

/**
 * Submit Payment Request interface
 */
public interface ISubmitPaymentRequest extends IPOSMessage
{
	/*
	 * Transaction Types
	 */
	public static final int PAYMENT_TYPE_UNKNOWN                             	  = 0;
	/**
	 * Payment types run 0 to 5. REFUND is 4 here but 3 in ISubmitEGiftRequest, so always use the
	 * constant of the matching interface.
	 */
	public static final int PAYMENT_TYPE_NO_PAYMENT                          	  = 1;
	public static final int PAYMENT_TYPE_PURCHASE                            	  = 2;
	/**
	 * Cashback purchases pair with setCashbackAmount; the other types have no cashback.
	 */
	public static final int PAYMENT_TYPE_PURCHASE_WITH_CASHBACK         	      = 3;
	public static final int PAYMENT_TYPE_REFUND             		              = 4;
	public static final int PAYMENT_TYPE_CASH_ADVANCE   	                      = 5;
	
	/*
	 * Actions
	 */
	public static final int ACTION_NONE                             			  = 0;
	/**
	 * Actions run 0 to 3. AUTH_AND_SETTLE is a distinct value, not AUTH and SETTLE combined as bit
	 * flags.
	 */
	public static final int ACTION_AUTH                             			  = 1;
	public static final int ACTION_SETTLE                             			  = 2;
	public static final int ACTION_AUTH_AND_SETTLE                             	  = 3;
	
	/*
	 * Customer Presence
	 */
	public static final int CUSTOMER_UNKNOWN                             		  = 0;
	/**
	 * Zero, CUSTOMER_UNKNOWN, matches an int left unset.
	 */
	public static final int CUSTOMER_PRESENT                             		  = 1;
	public static final int CUSTOMER_NOT_PRESENT                             	  = 2;

	/**
	 * Set Transaction Type
	 * @param transactionType Set by assigning payment type values (e.g. PAYMENT_TYPE_PURCHASE)
	 */
	void setTransactionType(int transactionType);
	
	/**
	 * Set Transaction Action
	 * @param transactionAction Set by assigning action values (e.g. ACTION_AUTH)
	 */
	void setTransactionAction(int transactionAction);
	
	/**
	 * Set Transaction Source
	 * @param transactionSource Transaction Source
     */
	void setTransactionSource(int transactionSource);
	
	/**
	 * Set Transaction Customer
	 * @param transactionCustomer Transaction Customer
	 */
	void setTransactionCustomer(int transactionCustomer);
	
	/**
	 * Set Total Amount (in Minor units)
	 * @param totalAmount Total Amount in Minor units
	 */
	void setTotalAmount(BigDecimal totalAmount);
	
	/**
	 * Set Cashback Amount (In Minor Units)
	 * @param cashbackAmount Cashback Amount in Minor Units
	 */
	void setCashbackAmount(BigDecimal cashbackAmount);
	
	/**
	 * Set Gratuity (In Minor Units)
	 * @param gratuity Gratuity in Minor Units
	 */
	void setGratuity(BigDecimal gratuity);
	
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
	
	/**
	 * Set Card Security Code
	 * @param cardSecurityCode Card Security Code
	 */
	void setCardSecurityCode(String cardSecurityCode);
	
	/**
	 * Set Card Token
	 * @param cardToken Card Token
	 */
	void setCardToken(String cardToken);
	
	/**
	 * Set Card Token Origin
	 * @param cardTokenOrigin Card Token Origin
	 */
	void setCardTokenOrigin(String cardTokenOrigin);
	
	/**
	 * Set Auth Code
	 * @param authCode Auth Code
	 */
	void setAuthCode(String authCode);
	
	/***
	 * Set Description
	 * @param description Description
	 */
	void setDescription(String description);
}
