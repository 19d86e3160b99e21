/* Stand-in for the EPS host API (valrorel.eft.interfaces): the host side the core calls back;
   only the members the core calls. */
package valrorel.eft.interfaces;

public interface EPSHost {
	/** Blocking operator/device interaction; must never return null. */
	DeviceResponse deviceAccess(DeviceRequest request);

	/** Notifies the host of an event and returns its reply; must never return null. */
	DeviceResponse deviceEvent(DeviceEvent event);

	void display(String text);

	void display(String text, boolean hold);

	EPSSession getSession();
}
