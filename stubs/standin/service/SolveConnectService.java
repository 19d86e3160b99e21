/*
 * Stand-in for the SolveConnect payment service (PIN entry device + acquirer), for local runs and
 * tests of the EPS core plug-in. It is not the real service: it speaks the XML-over-TCP protocol the
 * way the client in valrorel.eft.solveconnect uses it (see the project's protocol notes) and computes
 * every answer from the request and its own state (PED logon state, authorised payments, gift card
 * balances).
 *
 * Run:   java -cp <classes>:<jdom2.jar> standin.service.SolveConnectService [port] [key=value ...]
 * Tests: SolveConnectService s = new SolveConnectService("cardWaitMs=5000"); int port = s.start(0); ... s.stop();
 *
 * Settings (key=value arguments, constructor arguments, set(key, value), or system properties
 * named "standin.<key>"): see DEFAULTS below.
 */
package standin.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;

public class SolveConnectService {

    /** Settings and their defaults. */
    private static final String[][] DEFAULTS = {
        {"port", "8000"},                        // TCP port on 127.0.0.1 (command line / main only)
        {"cardWaitMs", "1000"},                  // how long a payment waits for the card, in ms
        {"card.pan", "9999990000000010"},        // the card on the reader (test card)
        {"card.expiry", "2712"},                 // YYMM
        {"card.track2", ""},                     // empty: ;<pan>=<expiry>2010000000000?
        {"card.acquirerId", "01"},
        {"card.acquirerName", "STAND-IN ACQUIRER"},
        {"card.status", "valid"},                // hot: payments are hot_card_declined
        {"card.limit", "500.00"},                // payments over it are declined
        {"card.cashback", "false"},              // true: a sale without cashback is offered cashback at the PED
        {"card.cvm", "pin"},                     // pin, or signature (checked at the POS)
        {"card.currency", "826"},                // ISO numeric; another than the payment's offers DCC
        {"card.cv2", "123"},                     // the security code a customer-not-present payment must send
        {"gratuity", "false"},                   // true: a sale asks for a gratuity after the card
        {"referral", "250.00"},                  // payments at or over it are referred to the auth centre
        {"dcc.rate", "1.1700"},                  // card currency units per payment currency unit
        {"dcc.margin", "3.00"},                  // per cent, shown to the customer
        {"pedLogOnDelayMs", "0"},                // how long pedLogOn takes to answer
        {"terminal.type", "PED"},
        {"terminal.model", "SI-100"},
        {"terminal.serial", "SN00000001"},
        {"terminal.modules", "SolveConnect:5.0.0,EMV:4.3"},  // id:version,id:version...
    };

    private static final long ANSWER_DELAY_MS = 100;   // before the first write on a connection
    private static final long MESSAGE_GAP_MS = 200;    // between two writes on one connection
    private static final int MAX_MESSAGE = 8192;

    /** The steps of a card payment, in order; a step with a reply waits for the POS to send it. */
    private enum Stage {
        SUBMITTED(null), WAIT_CARD(null), WAIT_GRATUITY("posGetValueResponse"), WAIT_AMOUNT("updatePaymentResponse"),
        WAIT_DCC("posGetChoiceResponse"), WAIT_REFERRAL("manAuthObtained"), WAIT_MERCHANT_RECEIPT("posPrintReceiptResponse"),
        WAIT_SIGNATURE("completeTransaction"), WAIT_CUSTOMER_RECEIPT("posPrintReceiptResponse"), CANCELLED(null), DONE(null);

        final String reply;

        Stage(String reply) {
            this.reply = reply;
        }
    }

    /** One card tender (payment or eGift redeem), keyed by SOURCE_ID and TRANS_NUM. */
    private static final class Txn {
        boolean egift, reversal, cancelled, cashbackOffered;
        Stage stage = Stage.SUBMITTED;
        String type = "", action = "", source = "", customer = "", description, currency = "826";
        String result = "on-line", cv2, dcc;
        long total, cashback, opening, closing;
        Long gratuity;
        String auth, reference, date, time;

        long gratuityAmount() {
            return gratuity == null ? 0 : gratuity;
        }
    }

    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pedLoggedOn = new HashMap<>();     // by DEVICE_ID
    private final Map<String, Txn> txns = new HashMap<>();               // by SOURCE_ID/TRANS_NUM
    private final Map<String, Boolean> payments = new HashMap<>();       // reference -> voided
    private final Map<String, Txn> reversible = new HashMap<>();         // auth code -> authorised payment
    private final Map<String, Long> giftBalances = new HashMap<>();      // PAN -> pence
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final AtomicInteger authCodes = new AtomicInteger();
    private final AtomicInteger references = new AtomicInteger();
    private final String referencePrefix =
        "R" + Long.toString(System.currentTimeMillis() / 1000, 36).toUpperCase();
    private final int authBase = new java.util.Random().nextInt(1000000);
    private volatile ServerSocket server;
    private volatile Thread acceptor;

    public SolveConnectService(String... keyValues) {
        for (String[] d : DEFAULTS) {
            settings.put(d[0], System.getProperty("standin." + d[0], d[1]));
        }
        for (String kv : keyValues) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                set(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            } else if (kv.matches("\\d+")) {
                set("port", kv);
            } else {
                throw new IllegalArgumentException("Not a key=value setting: " + kv);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        SolveConnectService service = new SolveConnectService(args);
        int port = service.start(Integer.parseInt(service.get("port")));
        log("SolveConnect stand-in listening on 127.0.0.1:" + port + " " + service.settings);
        try {
            service.acceptor.join();
        } catch (InterruptedException e) {
            service.stop();
        }
    }

    // ----------------------------------------------------------------------------- in-process API

    /** Starts listening on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = s;
        settings.put("port", Integer.toString(s.getLocalPort()));
        acceptor = new Thread(() -> acceptLoop(s), "SolveConnectService-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return s.getLocalPort();
    }

    /** The bound port (after start), or the configured one. */
    public int getPort() {
        return Integer.parseInt(get("port"));
    }

    /** Stops listening and closes every open connection. */
    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        server = null;
        notifyAll();   // ends card waits
        for (Socket s : open) {
            closeQuietly(s);
        }
    }

    /** Changes a setting (see DEFAULTS); takes effect for the next request. */
    public void set(String key, String value) {
        if (!settings.containsKey(key)) {
            throw new IllegalArgumentException("Unknown setting: " + key);
        }
        settings.put(key, value);
    }

    public String get(String key) {
        return settings.get(key);
    }

    /** Whether the PED with this DEVICE_ID is logged on. */
    public synchronized boolean isPedLoggedOn(String deviceId) {
        return pedLoggedOn.getOrDefault(deviceId, false);
    }

    // ---------------------------------------------------------------------------- connections

    private void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket socket = s.accept();
                open.add(socket);
                Thread t = new Thread(() -> serve(socket), "SolveConnectService-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!s.isClosed()) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    /** One client message per connection; then close (card tender stages) or wait for the client to close. */
    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            Conn c = new Conn(socket);
            Element request = null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while (request == null && (n = in.read(b)) > 0) {
                buf.write(b, 0, n);
                String text = buf.toString(StandardCharsets.UTF_8);
                try {
                    request = parse(text).getRootElement();
                } catch (JDOMException | IOException incomplete) {
                    if (text.contains("</RLSOLVE_MSG>") || buf.size() > 65536) {
                        c.received = System.currentTimeMillis();
                        c.send(errorDocument(null, 400, "Malformed message"));
                        break;
                    }
                }
            }
            if (request != null) {
                c.received = System.currentTimeMillis();
                boolean close = handle(c, request);
                if (close) {
                    return;
                }
            }
            while (in.read(b) >= 0) {
                // hold the connection until the client closes it; nothing more is expected on it
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            open.remove(socket);
            closeQuietly(socket);
        }
    }

    private static Document parse(String text) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        builder.setExpandEntities(false);
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return builder.build(new StringReader(text));
    }

    /** A client connection: applies the answer delay, the gap between messages and the size limit. */
    private static final class Conn {
        final Socket socket;
        long received, lastWrite;
        Element message;   // MESSAGE of the request, echoed in every answer

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(Document doc) throws IOException {
            XMLOutputter out = new XMLOutputter(Format.getRawFormat()
                .setEncoding("UTF-8").setLineSeparator(LineSeparator.NONE));
            byte[] bytes = out.outputString(doc).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_MESSAGE) {
                throw new IOException("answer too long for one client read: " + bytes.length + " bytes");
            }
            long due = Math.max(received + ANSWER_DELAY_MS, lastWrite == 0 ? 0 : lastWrite + MESSAGE_GAP_MS);
            sleep(due - System.currentTimeMillis());
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
            lastWrite = System.currentTimeMillis();
        }

        /** Sends RLSOLVE_MSG/POI_MSG[type]/body. */
        void send(String poiType, Element body) throws IOException {
            log("  -> " + body.getAttributeValue("name"));
            send(envelope(message, poiType, body));
        }
    }

    // ------------------------------------------------------------------------------- dispatch

    /** Answers one request; returns true if the connection is to be closed now. */
    private boolean handle(Conn c, Element root) throws IOException {
        Element message = root.getChild("MESSAGE");
        c.message = message;
        String key = message == null ? "/" : message.getChildTextTrim("SOURCE_ID") + "/" + message.getChildTextTrim("TRANS_NUM");
        String device = message == null || message.getChild("DEVICE_ID") == null ? "" : message.getChildTextTrim("DEVICE_ID");
        Element poi = root.getChild("POI_MSG");
        Element body = null;
        for (String kind : new String[] {"INTERACTION", "SUBMIT", "TRANS", "ADMIN", "EGIFT_ADMIN"}) {
            if (body == null && poi != null) {
                body = poi.getChild(kind);
            }
        }
        String name = body == null ? null : body.getAttributeValue("name");
        log("[" + key + "] <- " + name);
        if (name == null) {
            c.send(errorDocument(message, 400, "No request in message"));
            return false;
        }
        switch (name) {
            case "pedLogOn":
            case "pedLogOff": {
                // Logging a PED on or off here only flips a flag per DEVICE_ID, and no device is
                // contacted.
                boolean logOn = name.equals("pedLogOn");
                boolean changed;
                synchronized (this) {
                    changed = pedLoggedOn.getOrDefault(device, false) != logOn;
                    pedLoggedOn.put(device, logOn);
                }
                if (logOn) {
                    sleep(Long.parseLong(get("pedLogOnDelayMs")));
                }
                c.send("interaction", named("INTERACTION", name + "Response", result(changed)));
                return false;
            }
            case "probeAuthHost":
                c.send("administrative", named("ADMIN", "probeAuthHostResponse", result(true), text("STATUS", "online")));
                return false;
            case "closeStore":
                c.send("administrative", named("ADMIN", "closeStoreResponse", result(true),
                    text("DATE_TIME", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))));
                return false;
            case "activatePed":
                c.send("submittal", named("SUBMIT", "submitPaymentResponse", result(true)));
                return false;
            case "getTerminalDetails":
                c.send("administrative", named("ADMIN", "getTerminalDetailsResponse", result(true), terminal()));
                return false;
            case "retrieveCardDetails":
                c.send("administrative", named("ADMIN", "retrieveCardDetailsResponse", result(true),
                    new Element("CARD").addContent(text("PAN", get("card.pan"))).addContent(text("TRACK2", track2()))));
                return false;
            case "voidTransaction":
                return voidTransaction(c, body);
            case "reload":
            case "getBalance":
                return giftAdmin(c, name, body);
            case "submitPayment":
            case "submitEGift":
                return submit(c, key, name, body);
            case "processTransaction":
                return processTransaction(c, key);
            case "posGetValueResponse":
            case "updatePaymentResponse":
            case "posGetChoiceResponse":
            case "manAuthObtained":
            case "posPrintReceiptResponse":
            case "completeTransaction":
                return reply(c, key, name, body);
            case "cancelTransaction":
                return cancelTransaction(c, key);
            case "finalise":
                synchronized (this) {
                    txns.remove(key);
                }
                c.send("transactional", named("TRANS", "finaliseResponse", result(true)));
                return true;
            default:
                c.send(errorDocument(message, 100, "Unsupported request " + name));
                return false;
        }
    }

    // ------------------------------------------------------------------------------ admin tasks

    private Element terminal() {
        Element t = new Element("TERMINAL").setAttribute("type", get("terminal.type"))
            .setAttribute("model", get("terminal.model")).setAttribute("serialNumber", get("terminal.serial"));
        for (String module : get("terminal.modules").split(",")) {
            String[] idVersion = module.trim().split(":", 2);
            if (!idVersion[0].isEmpty()) {
                t.addContent(new Element("MODULE").setAttribute("id", idVersion[0])
                    .setAttribute("version", idVersion.length > 1 ? idVersion[1] : ""));
            }
        }
        return t;
    }

    private boolean voidTransaction(Conn c, Element body) throws IOException {
        Element trans = body.getChild("TRANSACTION");
        String reference = trans == null ? null : trans.getAttributeValue("reference");
        boolean voided;
        synchronized (this) {
            voided = reference != null && Boolean.FALSE.equals(payments.get(reference));
            if (voided) {
                payments.put(reference, true);
            }
        }
        c.send("administrative", named("ADMIN", "voidTransactionResponse", result(true),
            text("RESPONSE", voided ? "cancelled" : "declined")));
        return false;
    }

    private boolean giftAdmin(Conn c, String name, Element body) throws IOException {
        boolean reload = name.equals("reload");
        Element amount = body.getChild("TRANSACTION") == null ? null : body.getChild("TRANSACTION").getChild("AMOUNT");
        Long value = amount == null ? null : pence(amount.getChildText("TOTAL"));
        String currency = amount == null || amount.getAttributeValue("currency") == null ? "826" : amount.getAttributeValue("currency");
        Element answer = named("EGIFT_ADMIN", name + "Response");
        if (reload && (value == null || value <= 0)) {
            c.send("eGiftAdmin", answer.addContent(result(false)).addContent(errors(300, "Invalid reload amount")));
            return false;
        }
        String pan = get("card.pan");
        long opening;
        long closing;
        synchronized (this) {
            opening = giftBalances.getOrDefault(pan, 0L);
            closing = reload ? opening + value : opening;
            giftBalances.put(pan, closing);
        }
        Element trans = new Element("TRANSACTION").setAttribute("source", "swiped").addContent(text("AUTH_CODE", newAuthCode()));
        if (reload) {
            trans.addContent(new Element("AMOUNT").setAttribute("currency", currency).addContent(text("TOTAL", value)));
        }
        c.send("eGiftAdmin", answer.addContent(result(true)).addContent(trans).addContent(giftCard(opening, closing)));
        return false;
    }

    private Element giftCard(long opening, long closing) {
        return new Element("CARD")
            .addContent(text("PAN", get("card.pan")).setAttribute("end", expiryDate()))
            .addContent(text("TRACK2", track2()))
            .addContent(new Element("BALANCE").addContent(text("OPENING", opening)).addContent(text("CLOSING", closing)));
    }

    // ------------------------------------------------------------------------------- card tender

    private boolean submit(Conn c, String key, String name, Element body) throws IOException {
        Txn t = new Txn();
        t.egift = name.equals("submitEGift");
        Element trans = t.egift
            ? (body.getChild("EGIFT") == null ? null : body.getChild("EGIFT").getChild("TRANSACTION"))
            : body.getChild("TRANSACTION");
        Element amount = trans == null ? null : trans.getChild("AMOUNT");
        Long total = amount == null ? null : pence(amount.getChildText("TOTAL"));
        Long cashback = amount == null ? null : pence(amount.getChildText("CASHBACK"));
        boolean ok = trans != null && total != null && total >= 0 && (amount.getChild("CASHBACK") == null || cashback != null);
        if (ok) {
            t.type = attr(trans, "type");
            t.action = attr(trans, "action");
            t.source = attr(trans, "source");
            t.customer = attr(trans, "customer");
            t.description = trans.getChildText("DESCRIPTION");
            t.total = total;
            t.cashback = cashback == null ? 0 : cashback;
            t.gratuity = pence(amount.getChildText("GRATUITY"));
            if (amount.getAttributeValue("currency") != null) {
                t.currency = amount.getAttributeValue("currency");
            }
            t.reversal = "settle".equals(t.action);
            t.auth = t.reversal ? trans.getChildTextTrim("AUTH_CODE") : null;
            t.cv2 = trans.getChild("CV_DATA") == null ? null : trans.getChild("CV_DATA").getAttributeValue("cv2");
            ok = t.egift || t.type.matches("purchase|purchase_n_cashback|refund|cash");
        }
        synchronized (this) {
            if (ok) {
                txns.put(key, t);
            } else {
                txns.remove(key);
            }
        }
        c.send("submittal", named("SUBMIT", name + "Response", result(ok)));
        return true;
    }

    private boolean processTransaction(Conn c, String key) throws IOException {
        Txn t;
        synchronized (this) {
            t = txns.get(key);
            if (t != null && t.stage == Stage.SUBMITTED) {
                t.stage = Stage.WAIT_CARD;
            } else {
                t = null;
            }
        }
        if (t == null) {
            return unknownTransaction(c);
        }
        if (t.reversal) {   // reversal of a payment it authorised (protocol 7.7): no card needed
            boolean validated;
            synchronized (this) {
                Txn payment = reversible.get(t.auth);
                validated = payment != null && payment.total == t.total;
                if (validated) {
                    reversible.remove(t.auth);
                    if (payment.egift) {   // the redeemed value goes back on the gift card
                        giftBalances.merge(get("card.pan"), payment.total, Long::sum);
                    } else {
                        payments.put(payment.reference, true);
                    }
                }
                t.stage = Stage.DONE;
            }
            stamp(t);
            c.send("transactional", paymentResponse(t, validated ? "validated" : "declined"));
            return true;
        }
        if (!t.customer.equals("not_present")) {   // a customer-not-present card is keyed: no card wait
            c.send("interaction", named("INTERACTION", "posDisplayMessage",
                new Element("STATUS").setAttribute("category", "card_reader").setAttribute("event", "use_chip"),
                text("PROMPT", "INSERT CARD")));
            // No card is read. If the wait ends without a cancel, the payment goes on as if the
            // card in the card.* settings had been presented, unlike a real terminal, which waits
            // for an actual card.
            long deadline = System.currentTimeMillis() + Long.parseLong(get("cardWaitMs"));
            synchronized (this) {   // waiting for the card; an out-of-band cancel wakes us
                long left;
                while (!t.cancelled && server != null && (left = deadline - System.currentTimeMillis()) > 0) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return true;
                    }
                }
                if (server == null) {
                    return true;   // stopped
                }
            }
        }
        if (t.egift && !t.cancelled) {
            redeem(t);
        }
        return next(c, t);
    }

    /** Takes a gift card redeem from the balance, if it covers it; its receipts follow. */
    private void redeem(Txn t) {
        String pan = get("card.pan");
        synchronized (this) {
            t.opening = giftBalances.getOrDefault(pan, 0L);
            t.closing = t.opening >= t.total ? t.opening - t.total : t.opening;
            giftBalances.put(pan, t.closing);
        }
        t.result = t.opening >= t.total ? "approved" : "rejected";
        t.auth = newAuthCode();
    }

    /**
     * Takes the step of a card payment after the current one that applies to it: sends its request
     * and returns false (the POS's reply goes on), or, after the last step, sends the response and
     * returns true.
     */
    private boolean next(Conn c, Txn t) throws IOException {
        if (t.cancelled) {
            return cancelled(c, t);
        }
        for (int i = t.stage.ordinal() + 1; i < Stage.CANCELLED.ordinal(); i++) {
            Stage stage = Stage.values()[i];
            Element request = step(c, stage, t);
            if (request != null) {
                synchronized (this) {
                    t.stage = stage;
                }
                c.send(request.getName().equals("INTERACTION") ? "interaction" : "transactional", request);
                return false;
            }
        }
        synchronized (this) {
            t.stage = Stage.DONE;
            if (t.reference != null) {
                payments.put(t.reference, false);
            }
            if (t.reference != null || t.result.equals("approved")) {
                reversible.put(t.auth, t);
            }
        }
        c.send("transactional", t.egift ? giftRedeemResponse(t, t.result, t.opening, t.closing) : paymentResponse(t, t.result));
        return true;
    }

    /** Prepares a step of a card payment; returns the request it sends, or null if it does not apply. */
    private Element step(Conn c, Stage stage, Txn t) throws IOException {
        if (t.egift && stage.compareTo(Stage.WAIT_MERCHANT_RECEIPT) < 0) {
            return null;   // a gift card redeem only prints its receipts
        }
        switch (stage) {
            case WAIT_GRATUITY:
                return t.type.startsWith("purchase") && t.gratuity == null && Boolean.parseBoolean(get("gratuity"))
                    ? named("INTERACTION", "posGetValue", text("PROMPT", "Enter gratuity")) : null;
            case WAIT_AMOUNT:
                t.cashbackOffered = t.type.equals("purchase") && !t.customer.equals("not_present")
                    && Boolean.parseBoolean(get("card.cashback"));
                return named("TRANS", "updatePayment",
                    new Element("PAYMENT").addContent(acquirer()).addContent(new Element("CARD").addContent(text("PAN", maskedPan()))),
                    new Element("REQUIRED_INFO").addContent(new Element(t.cashbackOffered ? "CASHBACK" : "TOTAL")));
            case WAIT_DCC: {
                if (get("card.currency").equals(t.currency)) {
                    return null;
                }
                String ccy = currencyName(get("card.currency"));
                // The DCC rate is the fixed dcc.rate setting, not a current exchange rate.
                BigDecimal amount = new BigDecimal(t.total).multiply(new BigDecimal(get("dcc.rate")))
                    .movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
                t.dcc = amount + " " + ccy + " AT " + get("dcc.rate");
                c.send("interaction", named("INTERACTION", "posDisplayMessage", dccStatus("confirm_dcc"),
                    text("PROMPT", "Currency choice"), new Element("ADDITIONAL_DETAILS")
                        .addContent(text("LINE", "DCC Amount " + amount + " " + ccy))
                        .addContent(text("LINE", "Exchange Rate " + get("dcc.rate")))
                        .addContent(text("LINE", "Margin " + get("dcc.margin") + "%"))));
                return named("INTERACTION", "posGetChoice", text("PROMPT", "Pay in " + ccy + " " + amount + "?"),
                    new Element("MENU").addContent(new Element("DEFAULT").setAttribute("itemId", "N"))
                        .addContent(text("MENU_ITEM", "YES").setAttribute("itemId", "Y"))
                        .addContent(text("MENU_ITEM", "NO").setAttribute("itemId", "N")));
            }
            case WAIT_REFERRAL:
                // Decline and referral come only from the fixed card.limit, card.status and
                // referral settings, and no issuer or acquirer is asked, as in a real
                // authorisation.
                if (t.total > major("card.limit")) {
                    t.result = "declined";
                } else if (get("card.status").equals("hot")) {
                    t.result = "hot_card_declined";
                }
                return t.result.equals("on-line") && t.total >= major("referral")
                    ? named("TRANS", "posDecision", text("DECISION", "Call auth centre").setAttribute("type", "get_man_auth")) : null;
            case WAIT_MERCHANT_RECEIPT:
                stamp(t);
                if (authorised(t.result)) {
                    synchronized (this) {
                        t.reference = referencePrefix + String.format("%04d", references.incrementAndGet());
                    }
                    t.auth = t.auth == null ? newAuthCode() : t.auth;
                }
                return named("INTERACTION", "posPrintReceipt", receipt(t, signature(t) ? "merchant_signature" : "merchant"));
            case WAIT_SIGNATURE:
                return signature(t) ? named("TRANS", "posDecision", new Element("DECISION").setAttribute("type", "get_sig_auth")) : null;
            case WAIT_CUSTOMER_RECEIPT:
                return named("INTERACTION", "posPrintReceipt", receipt(t, "customer"));
            default:
                return null;
        }
    }

    /** The POS's reply to the request of the payment's current step. */
    private boolean reply(Conn c, String key, String name, Element body) throws IOException {
        Txn t;
        synchronized (this) {
            t = txns.get(key);
        }
        if (t != null && t.stage == Stage.CANCELLED) {
            return cancelled(c, t);
        }
        if (t == null || !name.equals(t.stage.reply)) {
            return unknownTransaction(c);
        }
        switch (t.stage) {
            case WAIT_GRATUITY: {
                Long gratuity = "success".equals(body.getChildTextTrim("RESULT")) ? pence(body.getChildText("RESPONSE")) : null;
                t.gratuity = gratuity == null ? 0 : gratuity;
                break;
            }
            case WAIT_AMOUNT: {
                Element info = body.getChild("REQUIRED_INFO");
                Long total = info == null ? null : pence(info.getChildText("TOTAL"));
                if (t.cashbackOffered) {   // an empty TOTAL keeps the total; one with a cashback charge replaces it
                    Long cashback = info == null ? null : pence(info.getChildText("CASHBACK"));
                    t.cashback = cashback == null ? 0 : cashback;
                    t.type = t.cashback > 0 ? "purchase_n_cashback" : t.type;
                } else if (total == null) {   // the POS declined or cancelled
                    return cancelled(c, t);
                }
                t.total = total == null ? t.total : total;
                break;
            }
            case WAIT_DCC: {
                boolean accepted = "Y".equals(body.getChildTextTrim("RESPONSE"));
                String ccy = currencyName(accepted ? get("card.currency") : t.currency);
                t.dcc = accepted ? t.dcc : null;
                c.send("interaction", named("INTERACTION", "posDisplayMessage", dccStatus(accepted ? "success_dcc" : "success_local"),
                    text("PROMPT", "Paying in " + ccy)));
                break;
            }
            case WAIT_REFERRAL:
                t.auth = body.getChildTextTrim("AUTH_CODE");
                if (t.auth == null || t.auth.isEmpty()) {
                    return cancelled(c, t);
                }
                t.result = "manual";
                break;
            default:   // a receipt printed, the signature accepted
                break;
        }
        return next(c, t);
    }

    private boolean cancelTransaction(Conn c, String key) throws IOException {
        Txn t;
        boolean isReply;
        synchronized (this) {
            t = txns.get(key);
            isReply = t != null && (t.stage.reply != null || t.stage == Stage.CANCELLED);
            if (t != null && (t.stage == Stage.SUBMITTED || t.stage == Stage.WAIT_CARD)) {
                t.cancelled = true;   // out of band: the main connection answers
                notifyAll();
            }
        }
        if (isReply) {
            // the reply to a request of the payment (abort or decline at the POS); if it was in fact
            // sent out of band, the later reply is answered "cancelled" as well
            return cancelled(c, t);
        }
        sleep(c.received + ANSWER_DELAY_MS - System.currentTimeMillis());
        return true;   // nothing more is sent on a cancel connection
    }

    private boolean cancelled(Conn c, Txn t) throws IOException {
        synchronized (this) {
            t.stage = Stage.CANCELLED;
        }
        c.send("transactional", t.egift ? giftRedeemResponse(t, "cancelled", 0, 0) : paymentResponse(t, "cancelled"));
        return true;
    }

    private boolean unknownTransaction(Conn c) throws IOException {
        c.send("transactional", named("TRANS", "processTransactionResponse", result(false),
            errors(404, "No payment in progress")));
        return true;
    }

    private static boolean authorised(String paymentResult) {
        return paymentResult.matches("on-line|manual|validated");
    }

    private boolean signature(Txn t) {
        return get("card.cvm").equals("signature") && authorised(t.result);
    }

    private static Element dccStatus(String event) {
        return new Element("STATUS").setAttribute("category", "dcc").setAttribute("event", event);
    }

    private Element paymentResponse(Txn t, String paymentResult) {
        boolean authorised = authorised(paymentResult);
        Element trans = new Element("TRANSACTION").setAttribute("type", t.type).setAttribute("action", t.action)
            .setAttribute("source", t.source).setAttribute("customer", t.customer);
        Element amount = new Element("AMOUNT").setAttribute("currency", t.currency)
            .addContent(text("TOTAL", t.total))
            .addContent(text("FINAL", authorised ? t.total + t.cashback + t.gratuityAmount() : 0))
            .addContent(text("CASHBACK", t.cashback));
        if (t.gratuity != null) {
            amount.addContent(text("GRATUITY", t.gratuity));
        }
        if (authorised) {
            trans.setAttribute("date", t.date).setAttribute("time", t.time);
            if (t.reference != null) {
                trans.setAttribute("reference", t.reference);
            }
            trans.addContent(text("AUTH_CODE", t.auth == null ? newAuthCode() : t.auth));
        }
        if (t.description != null) {
            trans.addContent(text("DESCRIPTION", t.description));
        }
        if (t.customer.equals("not_present") && !t.reversal) {
            trans.addContent(new Element("CV_RESP").setAttribute("cv2", get("card.cv2").equals(t.cv2) ? "matched" : "not_matched"));
        }
        if (authorised && !t.reversal) {
            trans.addContent(text("CARDHOLDER_RESULT", "000000").setAttribute("customer", t.customer).setAttribute("verification", get("card.cvm")));
        }
        trans.addContent(amount);
        Element payment = new Element("PAYMENT").addContent(text("PAYMENT_RESULT", paymentResult))
            .addContent(acquirer()).addContent(trans);
        if (authorised) {
            payment.addContent(new Element("CARD").addContent(text("PAN", maskedPan()).setAttribute("end", expiryDate())));
        }
        return named("TRANS", "processTransactionResponse", result(true), payment);
    }

    private Element giftRedeemResponse(Txn t, String egiftResult, long opening, long closing) {
        Element trans = new Element("TRANSACTION").setAttribute("source", t.source);
        if (t.auth != null) {
            trans.addContent(text("AUTH_CODE", t.auth));
        }
        Element egift = new Element("EGIFT").addContent(text("EGIFT_RESULT", egiftResult)).addContent(trans)
            .addContent(new Element("AMOUNT").setAttribute("currency", t.currency).addContent(text("TOTAL", t.total)));
        if (t.auth != null) {
            egift.addContent(giftCard(opening, closing));
        }
        return named("TRANS", "processTransactionResponse", result(true), egift);
    }

    private Element receipt(Txn t, String copy) {
        String ccy = currencyName(t.currency);
        long gratuity = t.gratuityAmount();
        StringBuilder r = new StringBuilder("STAND-IN SOLVECONNECT\n")
            .append(copy.startsWith("merchant") ? "MERCHANT" : "CUSTOMER").append(" COPY\n")
            .append(t.egift ? "GIFT CARD REDEEM" : t.type.equals("refund") ? "REFUND" : t.type.equals("purchase_n_cashback") ? "SALE WITH CASHBACK"
                : t.type.equals("cash") ? "CASH" : "SALE").append('\n')
            .append("CARD ").append(maskedPan()).append(t.customer.equals("not_present") ? " KEYED" : "").append('\n')
            .append(get("card.acquirerName")).append('\n')
            .append("AMOUNT ").append(money(t.total)).append(' ').append(ccy).append('\n');
        if (t.cashback != 0) {
            r.append("CASHBACK ").append(money(t.cashback)).append(' ').append(ccy).append('\n');
        }
        if (gratuity != 0) {
            r.append("GRATUITY ").append(money(gratuity)).append(' ').append(ccy).append('\n');
        }
        if (t.cashback != 0 || gratuity != 0) {
            r.append("TOTAL ").append(money(t.total + t.cashback + gratuity)).append(' ').append(ccy).append('\n');
        }
        if (t.dcc != null) {
            r.append("PAID IN ").append(t.dcc).append('\n');
        }
        if (t.auth != null) {
            r.append("AUTH CODE ").append(t.auth).append('\n');
        }
        if (t.reference != null) {
            r.append("REF ").append(t.reference).append('\n');
        }
        r.append(t.date).append(' ').append(t.time).append('\n');
        if (copy.equals("merchant_signature")) {
            r.append("CARDHOLDER SIGNATURE ____________\n");
        }
        r.append(t.result.matches("declined|rejected") ? "DECLINED" : t.result.equals("hot_card_declined") ? "DECLINED: HOT CARD"
            : t.type.equals("refund") ? "REFUND ACCEPTED" : "AUTHORISED");
        return text("RECEIPT", r).setAttribute("type", copy).setAttribute("format", "plain");
    }

    // ---------------------------------------------------------------------------------- helpers

    private Element acquirer() {
        return text("ACQUIRER", get("card.acquirerName")).setAttribute("id", get("card.acquirerId"));
    }

    private String track2() {
        String track2 = get("card.track2");
        return track2.isEmpty() ? ";" + get("card.pan") + "=" + get("card.expiry") + "2010000000000?" : track2;
    }

    private String maskedPan() {
        String pan = get("card.pan");
        return pan.length() < 11 ? pan : pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    /** Card expiry YYMM as the last day of that month, YYYY-MM-DD. */
    private String expiryDate() {
        String yymm = get("card.expiry");
        return YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2, 4)))
            .atEndOfMonth().toString();
    }

    private void stamp(Txn t) {
        LocalDateTime now = LocalDateTime.now();
        t.date = now.format(DateTimeFormatter.ISO_LOCAL_DATE);
        t.time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    /**
     * Authorisation codes are made locally from a random base and a counter; in real payments the
     * issuer or acquirer supplies them.
     */
    private String newAuthCode() {
        long n = authCodes.incrementAndGet();
        return String.format("%06d", (authBase + n * 7919) % 1000000);
    }

    /** An amount setting, in major units (e.g. 500.00), as minor units. */
    private long major(String key) {
        return new BigDecimal(get(key)).movePointRight(2).longValue();
    }

    /** Amount text: integer = minor units, with a decimal point = major units. Null if absent or invalid. */
    private static Long pence(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text.trim()).movePointRight(text.contains(".") ? 2 : 0).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }

    private static String money(long pence) {
        return (pence < 0 ? "-" : "") + Math.abs(pence) / 100 + "." + String.format("%02d", Math.abs(pence) % 100);
    }

    private static String currencyName(String numeric) {
        for (Currency c : Currency.getAvailableCurrencies()) {
            if (Integer.toString(c.getNumericCode()).equals(numeric)) {
                return c.getCurrencyCode();
            }
        }
        return numeric;
    }

    private static String attr(Element e, String name) {
        String v = e.getAttributeValue(name);
        return v == null ? "" : v;
    }

    private static Element named(String element, String name, Element... children) {
        Element e = new Element(element).setAttribute("name", name);
        for (Element child : children) {
            e.addContent(child);
        }
        return e;
    }

    private static Element text(String name, Object value) {
        return new Element(name).setText(String.valueOf(value));
    }

    private static Element result(boolean success) {
        return text("RESULT", success ? "success" : "failure");
    }

    private static Element errors(int code, String text) {
        return new Element("ERRORS").addContent(text("ERROR", text).setAttribute("code", Integer.toString(code)));
    }

    private static Document errorDocument(Element message, int code, String text) {
        log("  -> error " + code + " " + text);
        return envelope(message, "error", errors(code, text));
    }

    /** RLSOLVE_MSG with the request's MESSAGE echoed and POI_MSG[type] holding the body. */
    private static Document envelope(Element message, String poiType, Element body) {
        Element root = new Element("RLSOLVE_MSG").setAttribute("version", "5.0");
        root.addContent(message == null ? new Element("MESSAGE") : message.clone());
        root.addContent(new Element("POI_MSG").setAttribute("type", poiType).addContent(body));
        return new Document(root);
    }

    private static void sleep(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void log(String line) {
        System.out.println("[SolveConnectService] " + line);
    }
}
