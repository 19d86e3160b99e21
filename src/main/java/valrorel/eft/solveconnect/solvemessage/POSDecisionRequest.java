/*
 * Builds a decision request from a transaction element's DECISION child. Its type attribute sets
 * at most one of two flags, and only a manual-authorisation decision copies the element text into
 * the prompt.
 */
package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

public class POSDecisionRequest extends SolveMessage 
                                implements IPOSDecisionRequest {   

    protected boolean signatureAuthRequired;
    protected boolean manualAuthRequired;

    // PROPERTIES:
    protected String promptText = "";

    // CONSTRUCTOR: 
   	public POSDecisionRequest(XMLElement transElement) {
   		// With no DECISION child, both flags stay false and the prompt stays empty. A null
   		// transElement throws NullPointerException.
   		XMLElement decisionElement = transElement.getChild("DECISION");
   		if(decisionElement != null){
            signatureAuthRequired = "get_sig_auth".equals(decisionElement.getAttributeValue("type"));
   			manualAuthRequired = "get_man_auth".equals(decisionElement.getAttributeValue("type"));
   			if(manualAuthRequired) {
   				setPromptText(decisionElement.getText());
   			}
   		}
   	}

   	// METHODS:
   	/**
     * Method 'getMessageType':
     * ========================
     * This method will return the 'Message Typer' code constant for the 
     * message instance.
     */
    @Override
   	public int getMessageType() {
   		return POS_DECISION_REQUEST;
   	}

    @Override
	public void setPromptText(String newPromptText) {
        // Null or empty text is ignored, so the prompt keeps its previous value, which starts as
        // the empty string.
        if(newPromptText != null && newPromptText.length() > 0){
            this.promptText = newPromptText;
        }
	}

    @Override
	public String getPromptText() {
		return promptText;
	}

    @Override
    public boolean signatureAuthRequired() {
        return signatureAuthRequired;
    }

    @Override
    public boolean manualAuthRequired() {
        return manualAuthRequired;
    }
        
}
