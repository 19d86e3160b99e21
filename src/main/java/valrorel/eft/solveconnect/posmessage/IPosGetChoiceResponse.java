package valrorel.eft.solveconnect.posmessage;

/**
 * SolveConnectPosGetChoiceResponseInterface interface
 */
public interface IPosGetChoiceResponse extends IPosInteractionResponse
{

	/**
	 * Set result
	 * @param result Result
	 */
	void setResult(String result);
	
	/**
	 * getResult
	 * @return result
	 */
	String getResult();
}
