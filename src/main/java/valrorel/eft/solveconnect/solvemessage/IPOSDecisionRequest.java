package valrorel.eft.solveconnect.solvemessage;

/**
 * Request asking the POS for a signature or manual authorisation decision.
 */
public interface IPOSDecisionRequest extends IInteractionRequest {		
	
	//	METHODS:
	
	public void setPromptText(String newPromptText);
	
	/**
	 * Empty when no prompt text was supplied.
	 */
	public String getPromptText();

    /**
     * Method 'signatureAuthRequired':
     * ===============================
     * This method will return the value for the 'signatureAuthRequired' property.
     * 
     * @return New property value.
     */
    public boolean signatureAuthRequired();

    /**
     * Method 'manualAuthRequired':
     * ===========================
     * This method will return the value for the 'manualAuthRequired' property.
     * 
     * @return New property value.
     */
    public boolean manualAuthRequired();
    
}
