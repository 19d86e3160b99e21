package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;

/**
 * Submit E-Gift Request interface
 */
public interface ISubmitEGiftRequest extends IPOSMessage
{
	/*
	 * Transaction Types
	 */
	public static final int PAYMENT_TYPE_UNKNOWN                             	  = 0;
	/**
	 * These values differ from ISubmitPaymentRequest's, where 3 means purchase with cashback. Here
	 * 3 is refund, so constants must not be mixed between the two interfaces.
	 */
	public static final int PAYMENT_TYPE_NO_PAYMENT                          	  = 1;
	public static final int PAYMENT_TYPE_PURCHASE                            	  = 2;
	public static final int PAYMENT_TYPE_REFUND             		              = 3;
	
	/*
	 * Actions
	 */
	public static final int ACTION_NONE                             			  = 0;
	/**
	 * Action codes match ISubmitPaymentRequest's values, 0 to 3.
	 */
	public static final int ACTION_AUTH                             			  = 1;
	public static final int ACTION_SETTLE                             			  = 2;
	public static final int ACTION_AUTH_AND_SETTLE                             	  = 3;
	
	/*
	 * Customer Presence
	 */
	public static final int CUSTOMER_UNKNOWN                             		  = 0;
	/**
	 * Zero, CUSTOMER_UNKNOWN, is also the default of an unset int field.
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
