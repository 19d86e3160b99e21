package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;

/**
 * Inerface for Update Payment Response.
 */
public interface IUpdatePaymentResponse extends IPOSMessage
{
	/**
	 * Set Cashback Is Required Flag
	 * @param cashbackIsRequired Cashback Is Required Flag
	 */
	void setCashbackIsRequired(boolean cashbackIsRequired);
	
	/**
	 * Set Cashback Amount (In Minor Units)
	 * @param cashbackAmount Cashback Amount in Minor Units
	 */
	void setCashbackAmount(BigDecimal cashbackAmount);
	
	/**
	 * Set TotalAmount Is Required Flag
	 * @param totalAmountIsRequired Total Amount Is Required Flag
	 */
	void setTotalAmountIsRequired(boolean totalAmountIsRequired);
	
	/**
	 * Set Total Amount (In Minor Units)
	 * @param totalAmount Total Amount in Minor Units
	 */
	void setTotalAmount(BigDecimal totalAmount);
	
	/**
	 * Set Address Is Required Flag
	 * @param addressIsRequired Address Is Required Flag
	 */
	void setAddressIsRequired(boolean addressIsRequired);
	
	/**
	 * Set Address 
	 * @param address address of the payee
	 */
	void setAddress(String address);
	
	/**
	 * Set Post Code Is Required Flag
	 * @param postCodeIsRequired Post Code Is Required Flag
	 */
	void setPostCodeIsRequired(boolean postCodeIsRequired);
	
	/**
	 * Set Post Code 
	 * @param postCode postcode of the payee
	 */
	void setPostCode(String postCode);
}
