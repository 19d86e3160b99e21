package valrorel.eft.solveconnect.solvemessage;

/**
 * Interface : 'IPedLogoffResponse'
 * ================================
 * This interface defines the methods and properties associated with the
 * 'Pin-Pad Logoff Response' object.
 *
 */
public interface IPedLogoffResponse extends ISolveResponse {

    // METHODS:
    // PUBLIC:
    /**
     * method 'getSuccessResult':
     * ==========================
     * This method will return the value for the 'Success Result' property.
     *
     * @return Boolean property value.
     */
    boolean getSuccessResult();

}
