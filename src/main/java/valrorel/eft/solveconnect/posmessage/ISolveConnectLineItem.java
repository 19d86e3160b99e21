package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;

/**
 * Solve Connect line item
 */
public interface ISolveConnectLineItem
{
	/**
	 * Optional product code for the item. Dependent on card brand.
	 * @param productCode See SolveConnectLineItem
	 */
	void setProductCode(String productCode);
	
	/**
	 * Get ProductCode
	 * @return product code
	 */
	String getProductCode();

	/**
	 * Optional product category for default brand
	 * @param productCategory See SolveConnectLineItem
	 */
	void setProductCategory(String productCategory);
	
	/**
	 * Get ProductCategory
	 * @return product category
	 */
	String getProductCategory();

	/**
	 * Optional quantity
	 * @param quantity See SolveConnectLineItem
	 */
	void setQuantity(BigDecimal quantity);
	
	/**
	 * getQuantity
	 * @return quantity
	 */
	BigDecimal getQuantity();

	/**
	 * Mandatory spend associated with the item
	 * Will be in minor units (pence/cents)
	 * @param spend See Solve Connect line item
	 */
	void setSpend(BigDecimal spend);
	
	/**
	 * getSpend
	 * @return spend
	 */
	BigDecimal getSpend();	
}
