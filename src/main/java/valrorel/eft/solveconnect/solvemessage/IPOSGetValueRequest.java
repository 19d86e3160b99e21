package valrorel.eft.solveconnect.solvemessage;

/**
 * Interface 'IPOSGetValueRequest':
 * ================================
 * This interface defines the properties and methods associated with the 
 * intercation request object 'POS Get Value Request'.
 * 
 */
public interface IPOSGetValueRequest extends IPOSPromptRequest {
    
}
