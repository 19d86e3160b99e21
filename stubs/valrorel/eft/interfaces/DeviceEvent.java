/* Stand-in for the EPS host API (valrorel.eft.interfaces): an event the core reports to the host
   ("TransactionCancelled", "CardInserted"); only the members the core and host use. */
package valrorel.eft.interfaces;

public class DeviceEvent {
	private final String name;
	private EPSCard card;

	public DeviceEvent(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard card) {
		this.card = card;
	}
}
