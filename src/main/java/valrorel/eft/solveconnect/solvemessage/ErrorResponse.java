package valrorel.eft.solveconnect.solvemessage;

/**
 * Response built locally from error text alone. It always reports the ERROR type.
 */
public class ErrorResponse extends SolveResponse implements IErrorResponse {

    // CONSTRUCTOR:
    public ErrorResponse(String newErrorText) {
        // The error code is not set here, so it keeps whatever the base class defaults to.
        setErrorText(newErrorText);
    }

    // METHODS:

    /**
     * Method 'getMessageType':
     * ========================
     * This method will return the 'Message Typer' code constant for the 
     * message instance.
     * 
     * @return Integer code value.
     */
    @Override
    public int getMessageType() {
        return ERROR;
    }

}
