/* Stand-in for the EPS host API (valrorel.eft.interfaces): the host's request to the core, a plain
   data object the host fills in; only the getters the core calls, with setters for the host. */
package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class EPSRequest {
	/** "Amount not set" marker; compared by identity, so it must be this very instance. */
	public static final BigDecimal NOT_SET = new BigDecimal(0);

	private int action;
	private long transactionNumber;
	private BigDecimal value = NOT_SET;
	private BigDecimal cashback;
	private BigDecimal gratuity;
	private String currency = "GBP";
	private EPSCard card;
	private List<EPSProduct> products = new ArrayList<>();
	private boolean background;
	private boolean cashbackRequested;
	private boolean customerNotPresent;

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	/** POS transaction number; 0 means none supplied. */
	public long getTransactionNumber() {
		return transactionNumber;
	}

	/** Amount in major units; NOT_SET until set. */
	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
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

	/** ISO-4217 alpha code, "GBP" unless set. */
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/** Card data the POS already has; may be null. */
	public EPSCard getCard() {
		return card;
	}

	public void setCard(EPSCard card) {
		this.card = card;
	}

	/** Basket lines; never null. */
	public List<EPSProduct> getProducts() {
		return products;
	}

	public boolean isBackground() {
		return background;
	}

	public boolean isCashbackRequested() {
		return cashbackRequested;
	}

	public void setCashbackRequested(boolean cashbackRequested) {
		this.cashbackRequested = cashbackRequested;
	}

	public boolean isCustomerNotPresent() {
		return customerNotPresent;
	}

	public void setCustomerNotPresent(boolean customerNotPresent) {
		this.customerNotPresent = customerNotPresent;
	}
}
