/* Stand-in for the point-of-sale host program that loads the EPS core: a console host that loads
   valrorel.eft.solveconnect.SolveConnectCore by name, hands it the host configuration, sends it
   requests typed one per line, and answers its operator prompts from the next input lines.
   Commands: logon | logon ped | logoff | sale <amount> [<cashback>] | sale <amount> cnp <security code>
   | refund <amount> | void <reference> | cardread | reprint | giftredeem <amount> | giftreload <amount>
   | giftbalance | maintenance | printer off | printer on | abort | quit */
package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.properties.EFTConfigProperties;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSSession;

public class ConsoleHost implements EPSHost {
	public static final String CORE_CLASS = "valrorel.eft.solveconnect.SolveConnectCore";
	private static final Pattern TEXT_KEY = Pattern.compile("TXT_[A-Z0-9_]+");

	private final BufferedReader in;
	private final PrintStream out;
	private final String workstationID;
	private EPSCore_1_4 core;

	// Shared between the reader (run) and the request worker; guarded by lock.
	private final Object lock = new Object();
	private boolean busy; // a request runs on the worker thread
	private boolean promptPending; // deviceAccess waits for the next input line
	private String answer; // the line handed to the waiting prompt
	private boolean closed; // input has ended
	private volatile String requestSubType;
	private volatile boolean printerOff; // print requests fail while set

	public ConsoleHost(BufferedReader in, PrintStream out, String workstationID) {
		this.in = in;
		this.out = out;
		this.workstationID = workstationID;
	}

	public static void main(String[] args) throws Exception {
		ConsoleHost host = new ConsoleHost(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)),
				System.out, "POS1");
		host.start(args);
		host.run();
	}

	/** Puts each key=value argument into the host configuration, creates the receipt folder,
	 * then loads the core by class name and initialises it with this host. */
	public void start(String[] args) throws ReflectiveOperationException {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0) {
				EFTConfigProperties.getInstance().setProperty(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
			}
		}
		new File(EFTLink.PRIMARY_ROOT, "tmp").mkdirs();
		core = (EPSCore_1_4) Class.forName(CORE_CLASS).getDeclaredConstructor().newInstance();
		core.init(this, args, EFTConfigProperties.getInstance());
		out.println("CORE " + core.getId());
	}

	public EPSCore_1_4 getCore() {
		return core;
	}

	/** Reads lines until "quit" or end of input, then waits for a running request and shuts the core down. */
	public void run() throws IOException, InterruptedException {
		String line;
		while ((line = in.readLine()) != null) {
			if (!dispatch(line.trim())) {
				break;
			}
		}
		synchronized (lock) {
			closed = true; // a prompt still waiting gets no answer (unsuccessful)
			lock.notifyAll();
		}
		awaitIdle();
		core.shutdown();
		out.println("BYE");
	}

	/** Blocks until no request is running. */
	public void awaitIdle() throws InterruptedException {
		synchronized (lock) {
			while (busy) {
				lock.wait();
			}
		}
	}

	/** A line answers a waiting prompt; "abort" during a request aborts it; any other line typed
	 * during a request waits for the next prompt or for the end of the request. Returns false on quit. */
	private boolean dispatch(String line) throws InterruptedException {
		boolean running;
		synchronized (lock) {
			while (busy && !promptPending && !line.equalsIgnoreCase("abort")) {
				lock.wait();
			}
			if (promptPending) {
				answer = line;
				promptPending = false;
				lock.notifyAll();
				return true;
			}
			running = busy;
		}
		if (line.equalsIgnoreCase("abort")) {
			if (running) {
				core.abort(); // outside the lock: the core may call display() meanwhile
			} else {
				out.println("ERROR nothing to abort");
			}
		} else if (line.equalsIgnoreCase("quit")) {
			return false;
		} else {
			command(line);
		}
		return true;
	}

	private void command(String line) {
		String[] w = line.split("\\s+");
		String name = w[0].toLowerCase();
		try {
			switch (name) {
			case "" -> {
			}
			case "logon" -> submit(name, w.length > 1 && w[1].equalsIgnoreCase("ped") ? "pedlogon" : null,
					() -> core.logon(workstationID, null));
			case "logoff" -> submit(name, null, core::logoff);
			case "maintenance" -> submit(name, null, () -> {
				core.maintenance();
				return null;
			});
			case "sale" -> {
				EPSRequest sale = request(1, amount(w, 1));
				if (w.length > 2 && w[2].equalsIgnoreCase("cnp")) {
					sale.setCustomerNotPresent(true); // mail or telephone order, with the card's security code
					sale.setCard(new EPSCard());
					sale.getCard().setSecurityCode(w.length > 3 ? w[3] : null);
				} else if (w.length > 2) {
					sale.setCashbackRequested(true);
					sale.setCashback(amount(w, 2));
				}
				authorise(name, sale);
			}
			case "refund" -> authorise(name, request(2, amount(w, 1)));
			case "void" -> {
				if (w.length < 2) {
					throw new IllegalArgumentException("void needs a transaction reference");
				}
				EPSRequest voidRequest = request(3, null);
				voidRequest.setCard(new EPSCard());
				voidRequest.getCard().setTransactionReference(w[1]);
				authorise(name, voidRequest);
			}
			case "cardread" -> authorise(name, request(9, null));
			case "reprint" -> authorise(name, request(13, null));
			case "giftredeem" -> authorise(name, request(16, amount(w, 1)));
			case "giftreload" -> authorise(name, request(15, amount(w, 1)));
			case "giftbalance" -> authorise(name, request(17, null));
			case "printer" -> {
				printerOff = w.length > 1 && w[1].equalsIgnoreCase("off");
				out.println("PRINTER " + (printerOff ? "off" : "on"));
			}
			default -> out.println("ERROR unknown command: " + line);
			}
		} catch (RuntimeException e) {
			out.println("ERROR " + e.getMessage());
		}
	}

	private static EPSRequest request(int action, BigDecimal value) {
		EPSRequest request = new EPSRequest();
		request.setAction(action);
		if (value != null) {
			request.setValue(value);
		}
		request.setCurrency("GBP");
		return request;
	}

	/** Major units with at most two decimals, e.g. "12.34"; returned with scale 2. */
	private static BigDecimal amount(String[] w, int index) {
		if (w.length <= index) {
			throw new IllegalArgumentException(w[0] + " needs an amount");
		}
		try {
			return new BigDecimal(w[index]).setScale(2);
		} catch (ArithmeticException | NumberFormatException e) {
			throw new IllegalArgumentException("bad amount: " + w[index]);
		}
	}

	private void authorise(String name, EPSRequest request) {
		submit(name, null, () -> core.authorise(request));
	}

	/** Runs the request on a worker thread, so that the console can still read prompt answers and abort. */
	private void submit(String name, String subType, Callable<EPSResult> call) {
		synchronized (lock) {
			busy = true;
		}
		requestSubType = subType;
		Thread worker = new Thread(() -> {
			try {
				EPSResult result = call.call();
				if (!name.equals("maintenance")) {
					printResult(name, result);
				}
			} catch (Throwable e) {
				out.println("ERROR " + name + " failed: " + e);
			} finally {
				out.println("DONE " + name);
				synchronized (lock) {
					busy = false;
					lock.notifyAll();
				}
			}
		}, "ConsoleHost-" + name);
		worker.setDaemon(true);
		worker.start();
	}

	private void printResult(String name, EPSResult r) {
		if (r == null) {
			out.println("RESULT " + name + " null");
			return;
		}
		StringBuilder b = new StringBuilder("RESULT ").append(name)
				.append(" successful=").append(r.isSuccessful())
				.append(" errorCode=").append(r.getErrorCode())
				.append(" operatorMessage=").append(r.getOperatorMessage())
				.append(" authCode=").append(r.getAuthorisationCode())
				.append(" tender=").append(r.getTender())
				.append(" cashback=").append(r.getCashback())
				.append(" currency=").append(r.getCurrency())
				.append(" acquirerReference=").append(r.getAcquirerTransactionReference())
				.append(" pan=").append(r.getCard() != null ? r.getCard().getPan() : null);
		if (r.getCard() != null && r.getCard().getType() != 0) {
			b.append(" cardType=").append(r.getCard().getType());
		}
		if (r.getGratuity() != null && r.getGratuity().signum() != 0) {
			b.append(" gratuity=").append(r.getGratuity());
		}
		if (r.getSurcharge() != null) {
			b.append(" surcharge=").append(r.getSurcharge());
		}
		if (r.getCardSecurityCodeResponse() != null) {
			b.append(" securityCodeResponse=").append(r.getCardSecurityCodeResponse());
		}
		if (r.getBalance() != null) {
			b.append(" balance=").append(r.getBalance());
		}
		if (r.getMiscellaneousData() != null) {
			b.append(" misc=").append(r.getMiscellaneousData());
		}
		if (r.getDCCTender() != null) {
			b.append(" dccTender=").append(r.getDCCTender());
		}
		out.println(b);
		for (String text : r.getText()) {
			out.println("RESULT TEXT| " + text);
		}
	}

	/** Replaces each TXT_ key by its text (the key itself where no text is known). */
	public static String resolve(String text) {
		if (text == null) {
			return "";
		}
		Matcher m = TEXT_KEY.matcher(text);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String value = Text.get(m.group());
			m.appendReplacement(b, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		return m.appendTail(b).toString();
	}

	private void show(String prefix, String text) {
		for (String line : resolve(text).split("\n")) {
			out.println(prefix + line);
		}
	}

	/** Waits for the next input line; null when input has ended. */
	private String awaitAnswer() {
		synchronized (lock) {
			if (closed) {
				return null;
			}
			answer = null;
			promptPending = true;
			lock.notifyAll();
			try {
				while (promptPending && !closed) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			promptPending = false;
			String a = answer;
			answer = null;
			return a;
		}
	}

	/** Successful with the given operator input, or unsuccessful when there is none. */
	private static DeviceResponse answered(String input) {
		DeviceResponse response = new DeviceResponse(input != null);
		response.setOperatorInput(input);
		return response;
	}

	@Override
	public DeviceResponse deviceAccess(DeviceRequest request) {
		if (request == null) {
			return new DeviceResponse(false);
		}
		String[] labels = request.getLabels() != null ? request.getLabels() : new String[0];
		switch (request.getAction()) {
		case 1, 2:
			show(request.getAction() == 1 ? "DISPLAY: " : "MESSAGE: ", request.getText());
			return new DeviceResponse(true);
		case 3:
			show("QUESTION: ", request.getText());
			out.println("  y = " + (labels.length > 0 ? resolve(labels[0]) : "yes") + ", n = "
					+ (labels.length > 1 ? resolve(labels[1]) : "no"));
			out.println("ANSWER y/n>");
			String yesNo = awaitAnswer();
			return answered(yesNo == null ? null : Boolean.toString(Arrays.asList("y", "yes", "1").contains(yesNo.toLowerCase())));
		case 4:
			show("MENU: ", request.getText());
			for (int i = 0; i < labels.length; i++) {
				out.println("  " + (i + 1) + ". " + resolve(labels[i]) + (request.getTarget() == i + 1 ? " (default)" : ""));
			}
			out.println("CHOOSE 1-" + labels.length + ">");
			try {
				return answered(Integer.toString(Integer.parseInt(awaitAnswer().trim())));
			} catch (RuntimeException e) { // no input, empty or not a number
				return new DeviceResponse(false);
			}
		case 5, 6:
			show(request.getAction() == 5 ? "ENTER TEXT: " : "ENTER AMOUNT: ", request.getText());
			out.println("INPUT>");
			return answered(awaitAnswer());
		case 30:
			if (printerOff) {
				out.println("RECEIPT not printed: printer off");
				return new DeviceResponse(false);
			}
			String[] attributes = request.getAttributes();
			boolean merchant = attributes != null && Arrays.asList(attributes).contains("Merchant");
			out.println("RECEIPT " + (merchant ? "merchant" : "customer") + " copy");
			for (String receiptLine : request.getLines()) {
				out.println("RECEIPT| " + receiptLine);
			}
			return new DeviceResponse(true);
		default:
			show("UNSUPPORTED DEVICE ACTION " + request.getAction() + ": ", request.getText());
			return new DeviceResponse(false);
		}
	}

	@Override
	public DeviceResponse deviceEvent(DeviceEvent event) {
		EPSCard card = event.getCard();
		out.println("EVENT " + event.getName() + (card != null ? " pan=" + card.getPan() : ""));
		return new DeviceResponse(true);
	}

	@Override
	public void display(String text) {
		show("DISPLAY: ", text);
	}

	@Override
	public void display(String text, boolean hold) {
		show(hold ? "MESSAGE: " : "DISPLAY: ", text);
	}

	@Override
	public EPSSession getSession() {
		return new EPSSession() {
			@Override
			public String getRequestSubType() {
				return requestSubType;
			}

			@Override
			public String getWorkstationID() {
				return workstationID;
			}
		};
	}
}
