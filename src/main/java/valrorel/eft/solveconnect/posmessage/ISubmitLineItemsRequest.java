package valrorel.eft.solveconnect.posmessage;

/**
 * iSubmitLineItemRequest interface
 */
public interface ISubmitLineItemsRequest extends IPOSMessage
{

	/**
	 * addLineItem
	 * @return the added line item
	 */
	SolveConnectLineItem addLineItem();
	
}
