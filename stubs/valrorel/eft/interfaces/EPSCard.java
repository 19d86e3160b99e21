/* Stand-in for the EPS host API (valrorel.eft.interfaces): card data, read from the request and
   built for the result; a plain data object with only the members the core and host use. */
package valrorel.eft.interfaces;

public class EPSCard {
	private String pan;
	private int entryMode;
	private String securityCode;
	private String token;
	private boolean fallback;
	private String applicationID;
	private String cardholder;
	private String expiryMMYY;
	private String startMMYY;
	private String hash;
	private String issue;
	private String name;
	private String track1;
	private String track2;
	private String track3;
	private String transactionReference;
	private int type;

	public EPSCard() {
	}

	public EPSCard(String pan) {
		this.pan = pan;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	/** 0 unknown, 1 keyed, 2 swiped, 3 chip, 4 contactless. */
	public int getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(int entryMode) {
		this.entryMode = entryMode;
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isFallback() {
		return fallback;
	}

	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public void setCardholder(String cardholder) {
		this.cardholder = cardholder;
	}

	public void setExpiryMMYY(String expiryMMYY) {
		this.expiryMMYY = expiryMMYY;
	}

	public void setStartMMYY(String startMMYY) {
		this.startMMYY = startMMYY;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTrack1(String track1) {
		this.track1 = track1;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public void setTrack3(String track3) {
		this.track3 = track3;
	}

	public String getTransactionReference() {
		return transactionReference;
	}

	public void setTransactionReference(String transactionReference) {
		this.transactionReference = transactionReference;
	}

	/** 0 unless the core's card type lookup set it. */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
