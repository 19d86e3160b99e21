package valrorel.eft.solveconnect.solvemessage;

/**
 * Error responses redeclare the base response accessors without adding members.
 */
public interface IErrorResponse extends ISolveResponse {

    // METHODS:
    /**
     * Method 'getErrorText':
     * ======================
     * This method will return the value for the 'Error Text' property.
     * 
     * @return String property value.
     */
    @Override
    String getErrorText();

    /**
     * Method 'setErrorText':
     * ======================
     * This method will save the property value of the 'Error Text' property 
     * to be associated with the message instance.
     * 
     * @param errorText Updated property value.
     */
    @Override
    void setErrorText(String errorText);

    /**
     * Method 'getErrorCode':
     * ======================
     * This method will return the value for the 'Error Code' property.
     * 
     * @return Integer property value.
     */
    @Override
    int getErrorCode();

    /**
     * Method 'setErrorCode':
     * ======================
     * This method will save the property value of the 'Error Code' property 
     * to be associated with the message instance.
     * 
     * @param newErrorCode Updated property value.
     */
    @Override
    void setErrorCode(int newErrorCode);

}
