package valrorel.eft.solveconnect.solvemessage;

/**
 * Interface 'IPedLogonResponse':
 * ==============================
 * This interface defines the properties and methods associated with the 
 * 'Pin-Pad Logon Response' object.
 * 
 */
public interface IPedLogonResponse extends ISolveResponse {
 
    // METHODS:
    public boolean getSuccessResult();
    
}
