package valrorel.eft.solveconnect.posmessage;

/**
 * Solve Connect POS Print Receipt interface
 */
public interface IPosPrintReceiptResponse extends IPosInteractionResponse
{
	// No parameters required.
}
