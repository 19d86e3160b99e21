package valrorel.eft.solveconnect.solvemessage;

public interface IPOSPrintReceiptRequest extends IInteractionRequest {

    //CONSTANTS:
    int TYPE_UNKNOWN = 0;
    /**
     * Used by getReceiptType. TYPE_UNKNOWN means the receipt type was not recognised.
     */
    int TYPE_MERCHANT = 1;
    int TYPE_CUSTOMER = 2;

    //METHODS:
    /**
     * Method 'getFormattedText':
     * ==========================
     * This method will return the value associated with the 'Formatted Text'
     * property.
     *
     * @return String property value.
     */
    String getFormattedText();

    /**
     * Method 'getReceiptType':
     * ========================
     * This method will return the value for the 'Receipt Type' property.
     *
     * @return New property value.
     */
    int getReceiptType();

    /**
     * Method 'isSignatureRequired':
     * =============================
     * This method will return the value associated with the 'Signature Required' 
     * property.
     * 
     * @return Boolean 'True' if the customer signature is required; else 'False'.
     */
    boolean isSignatureRequired();
    
}
