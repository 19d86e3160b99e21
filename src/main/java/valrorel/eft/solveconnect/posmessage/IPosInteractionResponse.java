package valrorel.eft.solveconnect.posmessage;

/**
 * Pos interaction response interface
 */
public interface IPosInteractionResponse extends IPOSMessage
{

	/**
	 * Set response
	 * @param response Response
	 */
	public void setResponse(String response);

	/**
	 * Gets response
	 * @return response
	 */
	public String getResponse();
}
