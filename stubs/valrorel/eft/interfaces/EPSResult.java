/* Stand-in for the EPS host API (valrorel.eft.interfaces): the outcome of a core request, a plain
   data object the core fills in; the setters the core calls and the getters the host reads. */
package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EPSResult {
	private boolean successful;
	private int errorCode;
	private String operatorMessage;
	private String acquirer;
	private Date acquirerTimestamp;
	private String acquirerTransactionReference;
	private String addressVerificationResponse;
	private String cardSecurityCodeResponse;
	private String authorisationCode;
	private BigDecimal tender;
	private BigDecimal cashback;
	private BigDecimal gratuity;
	private BigDecimal surcharge;
	private BigDecimal discount;
	private String currency;
	private BigDecimal balance;
	private String miscellaneousData;
	private EPSCard card;
	private EPSTender dccTender;
	private final List<String> textLines = new ArrayList<>();

	public EPSResult(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	/** 0 = no specific error, 3 = PED logon failure, 6 = cancelled, 10 = PED communications failure. */
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getOperatorMessage() {
		return operatorMessage;
	}

	public void setOperatorMessage(String operatorMessage) {
		this.operatorMessage = operatorMessage;
	}

	public void setAcquirer(String acquirer) {
		this.acquirer = acquirer;
	}

	public void setAcquirerTimestamp(Date acquirerTimestamp) {
		this.acquirerTimestamp = acquirerTimestamp;
	}

	public String getAcquirerTransactionReference() {
		return acquirerTransactionReference;
	}

	public void setAcquirerTransactionReference(String acquirerTransactionReference) {
		this.acquirerTransactionReference = acquirerTransactionReference;
	}

	public void setAddressVerificationResponse(String addressVerificationResponse) {
		this.addressVerificationResponse = addressVerificationResponse;
	}

	public String getCardSecurityCodeResponse() {
		return cardSecurityCodeResponse;
	}

	public void setCardSecurityCodeResponse(String cardSecurityCodeResponse) {
		this.cardSecurityCodeResponse = cardSecurityCodeResponse;
	}

	public String getAuthorisationCode() {
		return authorisationCode;
	}

	public void setAuthorisationCode(String authorisationCode) {
		this.authorisationCode = authorisationCode;
	}

	public BigDecimal getTender() {
		return tender;
	}

	public void setTender(BigDecimal tender) {
		this.tender = tender;
	}

	public BigDecimal getCashback() {
		return cashback;
	}

	public void setCashback(BigDecimal cashback) {
		this.cashback = cashback;
	}

	public BigDecimal getGratuity() {
		return gratuity;
	}

	public void setGratuity(BigDecimal gratuity) {
		this.gratuity = gratuity;
	}

	public BigDecimal getSurcharge() {
		return surcharge;
	}

	public void setSurcharge(BigDecimal surcharge) {
		this.surcharge = surcharge;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}

	public String getMiscellaneousData() {
		return miscellaneousData;
	}

	public void setMiscellaneousData(String miscellaneousData) {
		this.miscellaneousData = miscellaneousData;
	}

	/** The same instance that was set (the core fills it in after setting it). */
	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard card) {
		this.card = card;
	}

	public EPSTender getDCCTender() {
		return dccTender;
	}

	public void setDCCTender(EPSTender dccTender) {
		this.dccTender = dccTender;
	}

	/** Embedded printing: appends receipt lines to the result (attributes are not kept). */
	public void appendText(String[] lines, String[] attributes) {
		if (lines != null) {
			textLines.addAll(Arrays.asList(lines));
		}
	}

	/** The lines appended through appendText, in order; empty when none. */
	public List<String> getText() {
		return textLines;
	}
}
