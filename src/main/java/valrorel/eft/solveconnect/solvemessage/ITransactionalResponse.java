package valrorel.eft.solveconnect.solvemessage;

/**
 * Base for transaction-bound responses such as finalise and process transaction.
 */
public interface ITransactionalResponse extends ISolveResponse {    
	
    // METHODS:
    /**
     * Method 'getSuccessResult':
     * ==========================
     * This method will return the value for the 'Transaction Result' property.
     * 
     * @return Boolean property value.
     */
    boolean getSuccessResult();
    
}
