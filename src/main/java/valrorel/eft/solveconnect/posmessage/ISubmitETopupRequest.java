package valrorel.eft.solveconnect.posmessage;

/**
 * Solve Connect Submit ETopup Request interface
 */
public interface ISubmitETopupRequest extends IPOSMessage
{
	/**
	 * ETopup Type for TRANSACTION_TYPE Tag
	 */
	public static final int ETOPUP_TYPE_UNKNOWN                                 = 0;
	/**
	 * Zero, ETOPUP_TYPE_UNKNOWN, is the default an unset int field would hold. Sale and reversal
	 * are the only meaningful types.
	 */
	public static final int ETOPUP_TYPE_SALE									= 1;
	public static final int ETOPUP_TYPE_REVERSAL								= 2; 

	/**
	 * Set ETopup Type
	 * @param transactionType Set by assigning ETopup type values (e.g. ETOPUP_TYPE_SALE)
	 */
	void setTransactionType(int transactionType);
	
	/**
	 * Set Reference
	 * @param reference See balanceReference in SolveConnectSubmitETopupRequest
	 */
	void setReference(String reference);
	
	/**
	 * Set Name
	 * @param name See CustomerTitle in SolveConnectSubmitETopupRequest
	 */
	void setName(String name);
	
	/**
	 * Set Product
	 * @param product See Product in SolveConnectSubmitETopupRequest
	 */
	void setProduct(String product);
	
	/**
	 * Set Card PAN
	 * @param cardPan See cardPAN in SolveConnectSubmitETopupRequest
	 */
	void setCardPAN(String cardPan);
	
	/**
	 * Set Track2
	 * @param track2 See cardTrack2 in SolveConnectSubmitETopupRequest
	 */
	void setTrack2(String track2);
}
