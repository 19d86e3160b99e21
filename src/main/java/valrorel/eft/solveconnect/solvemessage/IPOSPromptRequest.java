package valrorel.eft.solveconnect.solvemessage;

/**
 * Base for requests that show a prompt text on the POS.
 */
public interface IPOSPromptRequest extends IInteractionRequest {

    //METHODS:
    /**
     * Method 'setPromptText':
     * =======================
     * This method will save the a value to be associated with the 'Prompt Text'
     * property.
     *
     * @param newPromptText New property value to be utilised.
     */
    void setPromptText(String newPromptText);

    /**
     * Method 'getPromptText':
     * =======================
     * This method will return the value associated with the 'Prompt Text'
     * property.
     *
     * @return String property value.
     */
    String getPromptText();

}
