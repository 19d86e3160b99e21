/* Stand-in for the EPS host API (valrorel.eft.interfaces): the core interface a host drives;
   only the members the core implements. */
package valrorel.eft.interfaces;

public interface EPSCore_1_4 {
	void init(EPSHost epsHost, String[] params, EPSProperties properties);

	EPSResult authorise(EPSRequest request);

	void abort();

	void shutdown();

	EPSResult logon(String posID, String storeID, String operatorID);

	EPSResult logon(String workStationID, String userID);

	EPSResult logoff();

	void maintenance();

	EPSResult reconciliation(int mode);

	void posTransactionInProgress(boolean inProgress);

	void posTransactionInProgress(long transaction);

	DeviceResponse deviceAccess(DeviceRequest request);

	String getId();

	boolean getCapCancellation();

	boolean getCapLoyalty();

	boolean getCapManualPAN();

	boolean getCapReversal();
}
