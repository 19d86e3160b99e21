package valrorel.eft.solveconnect.solvemessage;

/**
 * Interface 'IVoidTransactionResponse':
 * =====================================
 * This interface defines the public methods and properties associated with 
 * the 'Void Transaction Response' object.
 *
 */
public interface IVoidTransactionResponse extends IAdminResponse {
    
    // METHODS:
    /**
     * Method 'getSuccessResult':
     * ==========================
     * This method will return the value for the 'Success Result' property.
     * 
     * @return Boolean property value.
     */
    @Override
    boolean getSuccessResult();

    /**
     * Method 'getCancelledResponse':
     * ==============================
     * This method will return the value associated with the 'Cancelled
     * response' property.
     * 
     * @return Boolean property value.
     */
    boolean getCancelledResponse();
	
}
