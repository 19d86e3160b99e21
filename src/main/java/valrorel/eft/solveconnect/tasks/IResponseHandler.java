package valrorel.eft.solveconnect.tasks;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Processes the message response from the passed in response.
 */
public interface IResponseHandler 
{

	/**
	 * Handles one response element passed in by the caller.
	 */
	public void processResponse( XMLElement response);

}
