/* Stand-in for the EPS host API (valrorel.eft.interfaces): the POS session returned by
   EPSHost.getSession() (the core never names this type); only the members the core calls. */
package valrorel.eft.interfaces;

public interface EPSSession {
	/** Subtype of the current host request; "pedlogon" makes logon() a PED-only logon. */
	String getRequestSubType();

	String getWorkstationID();
}
