package valrorel.eft.solveconnect.solvemessage;

/**
 * Interface 'IPOSUpdateRequest':
 * ==============================
 * This interface defines the properties and methods associated with the 
 * intercation request object 'POS Update Request'.
 * 
 */
public interface IPOSUpdateRequest extends ISolveMessage {
    
}
