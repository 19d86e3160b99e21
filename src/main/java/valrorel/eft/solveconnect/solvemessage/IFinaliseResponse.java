package valrorel.eft.solveconnect.solvemessage;

/**
 * Interface 'IFinaliseResponse':
 * ==============================
 * This interface defines the methods and properties associated with the 
 * 'Finalise Response' object.
 *
 */
public interface IFinaliseResponse extends ITransactionalResponse {
    
}
