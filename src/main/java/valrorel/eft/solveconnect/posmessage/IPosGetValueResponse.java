package valrorel.eft.solveconnect.posmessage;

/**
 * SolveConnectPosGetValueResponse interace
 */
public interface IPosGetValueResponse extends IPosInteractionResponse
{

	/**
	 * Set result
	 * @param result Result
	 */
	public void setResult(String result);
	
	/**
	 * Get result
	 * @return result
	 */
	public String getResult();
}
