package valrorel.eft.solveconnect.solvemessage;

/**
 * Admin response carrying the store closure date and time as text.
 */
public interface IStoreClosureResponse extends IAdminResponse {

    // METHODS:
    /* Method 'getClosureDataTime':
     * ============================
     * This method will return the value for the 'Closure Date&Time' property.
     *
     * @return String property value.
     */

    String getClosureDataTime();

}
