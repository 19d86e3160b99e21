package valrorel.eft.solveconnect.solvemessage;

/**
 * Common contract for admin responses, which expose only a success flag beyond the base response.
 */
public interface IAdminResponse extends ISolveResponse {

    // METHODS:
    /**
     * Method 'getSuccessResult':
     * ==========================
     * This method will return the value for the 'Success Result' property.
     *
     * @return Boolean property value.
     */
    boolean getSuccessResult();
}
