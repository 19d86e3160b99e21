package valrorel.eft.solveconnect.solvemessage;

/**
 * Class 'InteractionRequest':
 * ===========================
 * This class defines the base class for all interaction request objects.
 * 
 */
public abstract class InteractionRequest extends SolveMessage
                                         implements IInteractionRequest {

}
