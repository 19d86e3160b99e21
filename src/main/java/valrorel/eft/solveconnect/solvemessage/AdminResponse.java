package valrorel.eft.solveconnect.solvemessage;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Base for admin responses. It reads a RESULT child and records whether its text is "success",
 * ignoring case. The result stays false when the element is null, RESULT is absent or reading it
 * throws.
 */
public abstract class AdminResponse extends SolveResponse implements IAdminResponse {

    protected boolean successResult = false;

    // CONSTRUCTOR:

    public AdminResponse(XMLElement adminElement) {
        if (adminElement != null) {
            try {
                // Any text other than "success", such as "failure" or empty text, leaves the
                // result false. A missing RESULT child ends up in the catch below.
                setSuccessResult("success".equalsIgnoreCase(adminElement.getChild("RESULT").getText()));
            } catch (Exception e) {
                // a missing or unreadable RESULT leaves the result as failure
            }
        }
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
    public abstract int getMessageType();

    /**
     * Method 'getSuccessResult':
     * ==========================
     * This method will return the value for the 'Success Result' property.
     *
     * @return Boolean property value.
     */
    @Override
    public boolean getSuccessResult() {
        // False unless the constructor found a success RESULT or a subclass set it.
        return this.successResult;
    }

    /**
     * Method 'setSuccessResult':
     * ==========================
     * This method will save the value of the 'Success Result' property to be
     * associated with the message instance.
     *
     * @param newSuccessResult New property value.
     */
    protected void setSuccessResult(boolean newSuccessResult) {
        this.successResult = newSuccessResult;
    }

}
