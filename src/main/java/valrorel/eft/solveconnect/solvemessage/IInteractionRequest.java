/*
 * Marker adding no members; prompt, decision, receipt and update-payment requests extend it.
 */
package valrorel.eft.solveconnect.solvemessage;

public interface IInteractionRequest extends ISolveMessage {
    
}
