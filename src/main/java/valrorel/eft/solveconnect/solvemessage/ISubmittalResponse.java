package valrorel.eft.solveconnect.solvemessage;

/**
 * Interface 'ISubmittalResponse':
 * ===============================
 * This interface defines the methods and properties associated with the 
 * 'Submittal Responses' object.
 * 
 */
public interface ISubmittalResponse extends ISolveResponse {
    
    // METHODS:
    /**
     * Method 'getSuccessResult':
     * ===================
     * Retrieve the property value for the success result.
     * @return New property value.
     */  
    boolean getSuccessResult();
        
}
