package valrorel.eft.solveconnect.solvemessage;

/**
 * Base contract for responses. Every response carries error text and an error code alongside its
 * type.
 */
public interface ISolveResponse extends ISolveMessage {

    // CONSTANTS:
    public static final String RESULT_SUCCESS_TEXT = "success";
    public static final String RESULT_FAILURE_TEXT = "failure";
    
    // METHODS:
    
    /**
     * Method 'getErrorText':
     * ======================
     * This method will return the value for the 'Error Text' property.
     * 
     * @return String property value.
     */
    String getErrorText();

    /**
     * Method 'setErrorText':
     * ======================
     * This method will save the property value of the 'Error Text' property 
     * to be associated with the message instance.
     * 
     * @param newErrorText Updated property value.
     */
    void setErrorText(String newErrorText);
    
    /**
     * Method 'getErrorCode':
     * ======================
     * This method will return the value for the 'Error Code' property.
     * 
     * @return Integer property value.
     */
    int getErrorCode();

    /**
     * Method 'setErrorCode':
     * ======================
     * This method will save the property value of the 'Error Code' property 
     * to be associated with the message instance.
     * 
     * @param newErrorCode Updated property value.
     */
    void setErrorCode(int newErrorCode);
    
}
