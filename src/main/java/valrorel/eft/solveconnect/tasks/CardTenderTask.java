/*
 * Drives one card or eGift payment through stages with the payment service: submit the payment or
 * eGift details, process the transaction, and finalise. When a successful payment's receipts
 * cannot be printed, it reverses the payment through the same stages. Each stage opens the main
 * socket connection with its own handler, sends a POSRequestFactory message and blocks on
 * stageResponseReceivedSignal. It stays blocked until the handler records the outcome in
 * stageCompletedResult, errorText, processTransactionResponse and the EPS result. The submit and
 * process stages share one AuthorisationTimer deadline. abort() sends cancellations over a second
 * connection.
 */
package valrorel.eft.solveconnect.tasks;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.EFTLinkCurrency;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.solveconnect.connection.ISyncSocketConnection;
import valrorel.eft.solveconnect.connection.SyncSocketConnection;
import valrorel.eft.solveconnect.message.IMessage;
import valrorel.eft.solveconnect.posmessage.ICancelTransactionRequest;
import valrorel.eft.solveconnect.posmessage.IFinaliseRequest;
import valrorel.eft.solveconnect.posmessage.IManualAuthObtainedResponse;
import valrorel.eft.solveconnect.posmessage.IPOSMessage;
import valrorel.eft.solveconnect.posmessage.IProcessTransactionRequest;
import valrorel.eft.solveconnect.posmessage.ISolveConnectLineItem;
import valrorel.eft.solveconnect.posmessage.ISubmitEGiftRequest;
import valrorel.eft.solveconnect.posmessage.ISubmitLineItemsRequest;
import valrorel.eft.solveconnect.posmessage.ISubmitPaymentRequest;
import valrorel.eft.solveconnect.posmessage.IUpdatePaymentResponse;
import valrorel.eft.solveconnect.posmessage.POSRequestFactory;
import valrorel.eft.solveconnect.solvemessage.IErrorResponse;
import valrorel.eft.solveconnect.solvemessage.IFinaliseResponse;
import valrorel.eft.solveconnect.solvemessage.IPOSDecisionRequest;
import valrorel.eft.solveconnect.solvemessage.IPOSDisplayRequest;
import valrorel.eft.solveconnect.solvemessage.IPOSPrintReceiptRequest;
import valrorel.eft.solveconnect.solvemessage.IProcessTransactionResponse;
import valrorel.eft.solveconnect.solvemessage.ISolveMessage;
import valrorel.eft.solveconnect.solvemessage.ISubmittalResponse;
import valrorel.eft.solveconnect.solvemessage.ITransactionalResponse;
import valrorel.eft.solveconnect.solvemessage.IUpdatePayment;
import valrorel.eft.solveconnect.utilities.AuditLogger;
import valrorel.eft.solveconnect.utilities.ICardTypeLookup;
import valrorel.eft.solveconnect.utilities.ISolveConnectProperties;
import valrorel.eft.solveconnect.utilities.ITransactionReference;
import valrorel.eft.solveconnect.utilities.MathsFunction;
import valrorel.eft.solveconnect.utilities.StringFunction;
import valrorel.eft.solveconnect.utilities.TransactionReference;

/**
 * <p><b>Description:</b>      Card Tender Task base class ...
 *                             provides core functionality for performing a
 *                             SolveConnect transaction.</p>
 *
 */
public class CardTenderTask extends SolveConnectTask implements ITransactionalTask
{
    /**
     * Prepended to log messages from this class so entries show which method wrote them; the
     * nested handlers add their own class name after it.
     */
    protected static final String TASK_DEBUG_PREFIX = "CardTenderTask.";

    /**
     * Set to true only when the process-transaction wait times out, and cleared at the start of
     * each doWork run and in reinitialise. ProcessTransactionHandler reads it to pick the audit
     * code and the TXT_RESULT_CANCELLED_AFTER_TIMEOUT message for a cancelled result. The
     * AtomicBoolean makes a write visible to whichever thread reads it.
     */
    protected final AtomicBoolean authorisationTimedOut      = new AtomicBoolean();
    /**
     * Becomes true when ProcessTransactionHandler or FinaliseHandler sees a receipt print request.
     * While it is true, abort() does nothing after the base abort except set
     * TXT_ERROR_UNABLE_TO_CANCEL. It is reset at the start of each doWork run and by reinitialise,
     * so the lock-out lasts only for the current transaction.
     */
    protected final AtomicBoolean solveConnectResponsePending = new AtomicBoolean();

    /**
     * The caller's request, stored by setEPSRequest. doWork and the request builders read it
     * without a null check, so it must be set before doWork runs. Its action code picks the eGift
     * path (16) or the payment path, and its value, currency, card and cashback fields feed the
     * submit request.
     */
    protected EPSRequest          epsRequest;
    /**
     * Optional. When it is null or reports lookup disabled, the acquirer ID is stored as the card
     * name instead of being converted to a card type.
     */
    protected ICardTypeLookup     cardTypeLookup;

    /**
     * Each send method clears this signal just before writing its request, and the active handler
     * signals it once the stage's response or an error arrives; the wait wrappers block on it.
     * Clearing before the send stops a signal left over from an earlier stage from ending the new
     * wait early. Its timer is the one the handlers suspend, resume and disable.
     */
    protected CompletionSignal stageResponseReceivedSignal = new CompletionSignal("CardRspRcvd");
    /**
     * Cleared in openConnection and signalled by a handler's onStatus when the main connection
     * reports it has closed. closeConnection waits on it for up to 30 seconds before closing the
     * socket itself.
     */
    protected CompletionSignal connectionClosedSignal      = new CompletionSignal("ConnClsd");

    /**
     * Last non-empty error text. setErrorText never stores an empty or null value, so only
     * resetErrorText returns it to empty. Stage methods often build a new text as a prefix plus
     * this one, for example TXT_FAILED_TO_AUTHORISE followed by a space and the service's message.
     */
    protected String          errorText                      = "";
    /**
     * Outcome of the latest stage. Send methods reset it to false and handlers set it from the
     * response's success result. The submit and process stage methods then overwrite it with their
     * own local outcome after the wait, so its value after doWork comes from the last stage that
     * ran.
     */
    protected boolean         stageCompletedResult           = false;

    /**
     * The last process-transaction response, cached by ProcessTransactionHandler. doWork reads its
     * error code and payment result, and the selective print checks read its cardholder
     * verification parameters. The reversal requests take the amount, token, token origin and auth
     * code from it. Only reinitialise sets it back to null.
     */
    protected IProcessTransactionResponse processTransactionResponse = null;

    /**
     * Busy flags. performingTransaction spans the body of doWork, performingReversal spans
     * reverseAuthorisation, and abortingTask is raised by doSendCancelTransaction and cleared at
     * the start and end of doWork. While any of them is set, doWork only reports an in-progress
     * message. abort() and the timeout path use them to decide whether a cancellation may be sent.
     */
    protected boolean           performingReversal     = false;
    protected boolean           performingTransaction  = false;
    /**
     * Set by a handler's onEventError and cleared by reinitialise and each doWork run. When a
     * signalled submit failure left no error text, the submit stages use it to choose
     * TXT_FAILED_TO_AUTHORISE_ERROR over TXT_FAILED_TO_AUTHORISE.
     */
    protected boolean           errorOccurred          = false;
    protected boolean           abortingTask           = false;

    /**
     * A single deadline for the submit and process stages. doWork starts it once, and each stage
     * waits only for the milliseconds still left. For example, with a 60-second period and a
     * submit stage that takes 20 seconds, the process stage gets about 40000 ms.
     * reverseAuthorisation restarts it with the full period.
     */
    protected AuthorisationTimer authTimer = new AuthorisationTimer();

    /**
     * Overall budget in seconds for the submit and process stages, loaded from the
     * TransactionTimeoutPeriod property. A value below 1 makes the timer report 0 ms remaining
     * from the start.
     */
    protected long  transactionTimeoutPeriodSeconds   = ISolveConnectProperties.DEFAULT_TRANSACTION_TIMEOUT_PERIOD_SECONDS;
    /**
     * Seconds to wait for the final response after a timed-out authorisation has been cancelled.
     * doStageProcessTransaction multiplies it by 1000 for the wait, so 30 becomes 30000 ms.
     */
    protected long  cancellationTimeoutPeriodSeconds  = ISolveConnectProperties.DEFAULT_CANCELLATION_TIMEOUT_PERIOD_SECONDS;
    /**
     * When true, doWork shows TXT_PROCESSING_PLEASE_WAIT before any stage starts.
     */
    protected boolean displayInitialProcessingMessage = false;

    /**
     * Built in initialise from the properties. doWork gives it the workstation ID once and the POS
     * transaction number on every run. Its reference string becomes the description of a payment
     * request and of a purchase reversal.
     */
    protected ITransactionReference transactionReference = null;
    /**
     * Workstation ID fetched from the host session on the first doWork run and reused afterwards;
     * reinitialise does not clear it.
     */
    protected String cachedWorkstationID = null;

    /**
     * Makes purchase actions use the purchase-with-cashback payment type even when no cashback is
     * requested, except for customer-not-present payments.
     */
    protected boolean        forcePurchaseWithCashback = false;
    /**
     * When true, a non-zero cashback amount entered during an update-payment exchange is followed
     * by a prompt for a charge, which is added to the total.
     */
    protected boolean        promptForCashbackCharge   = false;

    /**
     * Cashback charge entered by the operator in onUpdatePayment. It is added to the request's
     * base value in the update-payment response and later reported as the result's surcharge when
     * non-zero. doWork clears it to null before each transaction so a previous charge is not
     * carried over.
     */
    protected BigDecimal cashbackSurchargeValue;

    /**
     * Country code placed in payment and eGift requests; the CountryCode property replaces this
     * default in initialise.
     */
    protected String         countryCode             = "826";
    /**
     * When true, the signature check offers a third choice that reprints the merchant receipt and
     * asks again.
     */
    protected boolean        signatureCheckReprintOptionEnabled = false;

    /**
     * Minimum length passed with the device request that collects a manually obtained
     * authorisation code.
     */
    protected int manualAuthMinLength = ISolveConnectProperties.DEFAULT_MANUAL_AUTH_MIN_LENGTH;

    // Cancellation connection.
    protected ITaskSocketConnectionListener cancelTaskConnectionListener = null;
    /**
     * Second connection, used only for cancellation requests, so a cancel can be written while the
     * main connection still waits for a stage response. doWork points it at the same host and port
     * as the main connection and closes it in its finally block. cancelTaskConnectionListener
     * routes anything it receives to cancelTransactionHandler.
     */
    protected ISyncSocketConnection cancelSocketConnection = null;

    // Task Event Handlers.
    protected ICardTenderSolveMessageHandler finaliseStageHandler       = new FinaliseHandler();
    /**
     * One handler per stage. openConnection resets the chosen handler and installs it on the main
     * connection's listener, so incoming messages are interpreted by the stage that sent the
     * request. The submit-payment handler also serves the eGift and reversal submit stages, and
     * the cancel handler is installed only on the cancellation listener.
     */
    protected ICardTenderSolveMessageHandler processTransactionStageHandler = new ProcessTransactionHandler();
    protected ICardTenderSolveMessageHandler submitLineItemsStageHandler    = new SubmitLineItemsHandler();
    protected ICardTenderSolveMessageHandler submitPaymentStageHandler      = new SubmitPaymentHandler();
    protected ICardTenderSolveMessageHandler cancelTransactionHandler       = new CancelTransactionHandler();

    // deferred printing
    protected ArrayList<IPOSPrintReceiptRequest> printBuffer = new ArrayList<IPOSPrintReceiptRequest>();

    // embedded printing
    // customer-copy print is appended to payment result when embedded printing is enabled
    // alternatively customer-copy print can be suppressed by setting a CVM-specific flag
    protected boolean embeddedPrinting = false;

    // this flag is used to selectively disable/enable customer-copy print by CVM
    private boolean selectiveCustomerPrint = false;
    // this flag is used to selectively enable/disable merchant-copy print by CVM
    private boolean selectiveMerchantPrint = false;

    // eft-client print filter
    // strip these lines from embedded print
    private String[] embeddedPrintFilter = new String[]{};
    // empty array used as the target type for toArray()
    private String[] stringArray         = new String[]{};

    // DCC management:
    // amount text, assumed to be followed by the DCC amount and currency
    private String dccAmountKeyword = "DCC Amount";
    // exchange rate text, assumed to be followed by the exchange rate numeric
    private String dccExchangeRateKeyword = "Exchange Rate";
    // margin text, assumed to be followed by the margin percentage
    private String dccMarginKeyword = "DCC Amount";
    // a tender built from the extracted DCC amount, currency & exchange rate
    private EPSTender dccTender = null;

    // token origin formats:
    // default state is false: token[/origin]
    private boolean autoTokenOrigin = false;
    // if autoTokenOrigin is true then this is the actual format of tokens sent by the local solveconnect instance
    private String  localTokenFormat = ISolveConnectProperties.DEFAULT_LOCAL_TOKEN_FORMAT;
    // if autoTokenOrigin is true then this is the actual format of tokens sent by PaymentServer
    private String  centralTokenFormat = ISolveConnectProperties.DEFAULT_CENTRAL_TOKEN_FORMAT;

    /**
     * Prompt text of a DCC success or decline status, held until the next display request. That
     * request prepends it to its own prompt and clears it; doWork also clears it at the start of
     * each run.
     */
    private String bufferedTransientDisplayMessage = null;

    /******************************/
    /** Initialisation & Control **/
    /******************************/

    @Override
    public boolean initialise()
    {
        // Base initialisation runs first, then the cancellation connection is created, then the
        // properties are read. An exception while creating the connection is logged and does not
        // stop the property loading, and initialise still ends by returning true.
        super.initialise();

        try
        {
            cancelSocketConnection = new SyncSocketConnection();

            if (socketConnection == null)
            {
                epsLogger.error("Failed to create Cancellation Socket Connection instance.");
            }
            else
            {
                // The listener on the cancellation connection is separate from the main one.
                // sendCancelTransactionRequest can therefore give it cancelTransactionHandler
                // without disturbing the handler of the stage in progress.
                cancelTaskConnectionListener = new TaskSocketConnectionListener();

                cancelSocketConnection.addSocketConnectionListener(cancelTaskConnectionListener);
            }
        }
        catch (Exception ex)
        {
            epsLogger.error("Failed to create Cancellation Socket Connection instance. Exception ", ex);
        }

        // Each property read falls back to the given default when the property is absent; both
        // timeout periods are in seconds.
        transactionTimeoutPeriodSeconds   = solveConnectProperties.get("TransactionTimeoutPeriod", ISolveConnectProperties.DEFAULT_TRANSACTION_TIMEOUT_PERIOD_SECONDS);
        cancellationTimeoutPeriodSeconds  = solveConnectProperties.get("CancellationTimeoutPeriod", ISolveConnectProperties.DEFAULT_CANCELLATION_TIMEOUT_PERIOD_SECONDS);
        displayInitialProcessingMessage   = solveConnectProperties.get("DisplayInitialProcessingMessage", false);
        forcePurchaseWithCashback         = solveConnectProperties.get("ForcePurchaseWithCashback", false);
        promptForCashbackCharge           = solveConnectProperties.get("PromptForCashbackCharge", false);
        countryCode                       = solveConnectProperties.get("CountryCode", "826");
        embeddedPrinting                  = solveConnectProperties.get("EmbeddedPrinting", false);

        if (embeddedPrinting)
        {
            //use ArrayList as array size not known
            ArrayList<String> filterList = new ArrayList<String>();
            // Filters are read from keys EmbeddedPrintFilter_1 to EmbeddedPrintFilter_100 in
            // order. Missing keys are skipped rather than ending the scan, so defining only _1 and
            // _5 yields a two-element filter list in that order. Without embedded printing the
            // filter array stays empty.
            for (int i = 0; i < 100; ++i)
            {
                // A null default means a missing key yields null, which the check below skips.
                String filter = solveConnectProperties.get("EmbeddedPrintFilter_" + (i+1), null);
                if (filter != null)
                {
                    filterList.add(filter);
                }
            }
            // toArray fills a new String array sized to the list; stringArray only supplies the
            // element type.
            embeddedPrintFilter = filterList.toArray(stringArray);
        }
        // The selective print flags are read whether or not embedded printing is on. doWork uses
        // them when it processes buffered receipts.
        selectiveCustomerPrint            = solveConnectProperties.get("SelectiveCustomerPrint", false);
        selectiveMerchantPrint            = solveConnectProperties.get("SelectiveMerchantPrint", false);

        // dcc keywords:
        dccAmountKeyword = solveConnectProperties.get("DCCAmountKeyword", "DCC Amount");
        // These keywords are matched with startsWith against each trimmed DCC status line in
        // onDisplayStatus, in the order amount, exchange rate, margin.
        dccExchangeRateKeyword = solveConnectProperties.get("DCCExchangeRateKeyword", "Exchange Rate");
        dccMarginKeyword = solveConnectProperties.get("DCCMarginKeyword", "Margin");

        // token origin settings:
        // set token origin automatically for variable length tokens
        autoTokenOrigin = solveConnectProperties.get("AutoTokenOrigin", false);
        // Configured formats are normalised by tokenFormat, so a configured sample token and an
        // already-written pattern of 0s and As both compare equal to the format of a real token.
        // If the configured value is null the format stays null. ProcessTransactionHandler then
        // adopts the format of the first token of that origin it receives.
        localTokenFormat = tokenFormat(solveConnectProperties.get("LocalTokenFormat", ISolveConnectProperties.DEFAULT_LOCAL_TOKEN_FORMAT));
        epsLogger.info("local token format: " + localTokenFormat);
        centralTokenFormat = tokenFormat(solveConnectProperties.get("CentralTokenFormat", ISolveConnectProperties.DEFAULT_CENTRAL_TOKEN_FORMAT));
        epsLogger.info("central token format: " + centralTokenFormat);

        signatureCheckReprintOptionEnabled = solveConnectProperties.get("SignatureCheckReprintOption", false);
        manualAuthMinLength = solveConnectProperties.get("ManualAuthMinLength", ISolveConnectProperties.DEFAULT_MANUAL_AUTH_MIN_LENGTH);

        solveConnectProperties.reloadBaseProperties();

        // The reference object reads its settings from the same properties. The workstation ID and
        // transaction number are supplied later, on each doWork run.
        transactionReference = new TransactionReference(solveConnectProperties);

        return true;
    }

    @Override
    public boolean reinitialise()
    {
        // Clears the per-transaction results and error state so the task can run again. The busy
        // flags, cached workstation ID, learned token formats and print settings are left
        // unchanged.
        super.reinitialise();

        epsRequest = null;

        processTransactionResponse = null;

        setErrorOccurred(false);
        resetErrorText();

        solveConnectResponsePending.set(false);

        authorisationTimedOut.set(false);

        return true;
    }

    //******************
    // Stage execution.
    //******************

    @Override
    public boolean doWork()
    {
        // Returned value.
        boolean  result = false;

        // Clear result.
        getEPSResult().setSuccessful(false);

        // Clear printBuffer
        printBuffer.clear();
        // Emptied before the busy check below, so buffered receipts and any held DCC prompt are
        // dropped on every call, including one that is refused. The EPS result has already been
        // marked unsuccessful, so a refused call returns a failed result.
        bufferedTransientDisplayMessage = null;

        // Cache the workstationID.
        if (cachedWorkstationID == null)
        {
            // The workstation ID is fetched from the host session only on the first run and then
            // reused.
            cachedWorkstationID = getEPSHost().getSession().getWorkstationID();
            transactionReference.setWorkstationID(cachedWorkstationID);
        }

        // epsRequest must already be set here. The POS transaction number is copied into the
        // reference on every run.
        transactionReference.setPOSTransactionNumber(epsRequest.getTransactionNumber());

        // Only one run at a time proceeds. If a transaction, reversal or cancellation is still
        // flagged, the call just sets an operator message and returns false without touching
        // either connection.
        if (getPerformingTransaction())
        {
            // Performing a transaction.
            getEPSResult().setOperatorMessage("TXT_ERROR_AUTHORISATION_IN_PROGRESS");
        }
        else
        if (getPerformingReversal())
        {
            // Performing a reversal.
            getEPSResult().setOperatorMessage("TXT_ERROR_REVERSAL_IN_PROGRESS");
        }
        else
        if (getAbortingTask())
        {
            // Cancelling a transaction.
            getEPSResult().setOperatorMessage("TXT_ERROR_CANCELLATION_IN_PROGRESS");
        }
        else
        {
            try
            {
                if (displayInitialProcessingMessage)
                {
                    displayMessage("TXT_PROCESSING_PLEASE_WAIT", false);
                }

                // The base work runs first, and then the cancellation connection is given
                // solveConnectHost and solveConnectPort, so both connections target the same
                // service for this transaction.
                super.doWork();

                // Point the cancellation connection at the current service.
                cancelSocketConnection.setServiceHost(solveConnectHost);
                cancelSocketConnection.setServicePort(solveConnectPort);

                //**********************************************
                // Signal we're allowed to execute this task.
                //**********************************************

                setPerformingReversal(false);
                // Flags are set before any stage so that abort() sees a transaction in progress
                // and sends a cancellation instead of aborting the socket. The timeout and pending
                // flags from a previous run are cleared here.
                setPerformingTransaction(true);
                setErrorOccurred(false);
                setAbortingTask(false);
                solveConnectResponsePending.set(false);
                authorisationTimedOut.set(false);
                // Cleared so a cashback charge from an earlier transaction is never reported as
                // this one's surcharge.
                cashbackSurchargeValue = null;

                // Receipt types: 1 = merchant, 2 = customer.
                setReceiptPrinted(IPOSPrintReceiptRequest.TYPE_MERCHANT, false);
                // With the line above and those below, both receipt types are marked unprinted and
                // unused and their stored documents deleted. The reprint check after the stages
                // therefore only finds receipts written during this transaction.
                setReceiptUsed(IPOSPrintReceiptRequest.TYPE_MERCHANT, false);
                deleteReceiptDocumentOnDisk(IPOSPrintReceiptRequest.TYPE_MERCHANT);
                setReceiptPrinted(IPOSPrintReceiptRequest.TYPE_CUSTOMER, false);
                setReceiptUsed(IPOSPrintReceiptRequest.TYPE_CUSTOMER, false);
                deleteReceiptDocumentOnDisk(IPOSPrintReceiptRequest.TYPE_CUSTOMER);

                // Record the start time of the task.
                long   taskStartTime = new Date().getTime();

                // Execute the 'Submit Payment/eGift' stage.
                boolean doNextStep = !getAbortingTask();
                // abortingTask was cleared just above, so the submit stage is skipped only if a
                // cancellation has started since then. Even then, the finalise stage below still
                // runs.
                if (doNextStep)
                {
                    // The deadline starts here, once, and the submit and process stages each
                    // receive only what is left of it.
                    authTimer.start(transactionTimeoutPeriodSeconds);

                    boolean stageOK = false;
                    // Action 16 takes the eGift submit stage. Every other action goes to the
                    // payment submit stage, whose request builder accepts only actions 1, 5 and 2
                    // and fails the stage for anything else.
                    if (epsRequest.getAction() == 16)
                    {
                        stageOK = doStageSubmitEGift(authTimer.getMillisecondsRemaining());
                    }
                    else
                    {
                        stageOK = doStageSubmitPayment(authTimer.getMillisecondsRemaining());
                    }

                    // A successful submit leads to the process stage unless a cancellation has
                    // started meanwhile. A failed submit shows its error text and skips
                    // processing, but control still reaches the finalise stage.
                    if (stageOK)
                    {
                        // Payment info submitted ok: only check whether cancellation has been requested.
                        doNextStep = !getAbortingTask();
                    }
                    else
                    {
                        // Payment info was unable to be submitted: cancel the whole transaction.
                        displayAcknowledgedMessage(getErrorText());
                        doNextStep = false;
                    }

                    // Execute the 'Process Transaction' stage.
                    if (doNextStep)
                    {
                        // Its return value is not used here. The outcome is read afterwards from
                        // processTransactionResponse and the EPS result, and finalise runs next
                        // whatever happened.
                        doStageProcessTransaction(authTimer.getMillisecondsRemaining());
                    }
                }

                // Execute the 'Finalise' stage.
                doStageFinalise();

                // Did we get a process transaction response?
                if (processTransactionResponse != null)
                {
                    // processTransactionResponse is null when no process-transaction response has
                    // been cached since reinitialise.
                    int errorCode = processTransactionResponse.getErrorCode();

                    if (errorCode != 0)
                    {
                        // The transaction failed. Did it fail quickly with a device IP set?
                        epsLogger.info("failed with error code " + errorCode);
                        // A non-zero error code is reclassified only when a device IP is
                        // configured and the whole task took under 1000 ms. For example, a failure
                        // 400 ms after the start with the logon-needed code gives EPS error code
                        // 3. Any other code on an unsuccessful result gives code 10 and clears the
                        // operator message.
                        if ((getDeviceIP() != null) && ((new Date().getTime() - taskStartTime) < 1000))
                        {
                            if (errorCode == logonNeededErrorCode)
                            {
                                // Assume we've failed to log on to the PED.
                                epsLogger.info("failed with error code " + logonNeededErrorCode + " in less than 1s - assuming PED logon failure");
                                getEPSResult().setErrorCode(3);
                            }
                            else if (errorCode == 0)
                            {
                                // Assume this is a connection failure to the PED.
                                epsLogger.info("failed with no specific error code in less than 1s - assuming a PED connection failure");
                                getEPSResult().setErrorCode(10);
                            }
                            else if (!getEPSResult().isSuccessful())
                            {
                                epsLogger.info("operation failed in less than 1s - assuming a PED connection failure");
                                getEPSResult().setErrorCode(10);
                                // Clearing the message also stops the declined display below,
                                // because that check needs a non-null operator message.
                                getEPSResult().setOperatorMessage(null);
                            }
                        }
                    }

                    // Payment result 7: cancelled.
                    if (processTransactionResponse.getPaymentResult() == IProcessTransactionResponse.PAYMENT_RESULT_CANCELLED)
                    {
                        // Notify the host that the transaction has been cancelled.
                        getEPSResult().setErrorCode(6);
                        // The cancelled event is sent with awaitingDeviceAccessResponse raised. An
                        // abort arriving during this host call therefore takes the device-request
                        // branch of abort() instead of sending another cancellation.
                        awaitingDeviceAccessResponse.set(true);
                        DeviceEvent deviceEvent = new DeviceEvent("TransactionCancelled");
                        getEPSHost().deviceEvent(deviceEvent);
                        awaitingDeviceAccessResponse.set(false);
                    }
                }

                // If the transaction failed, but the operator hasn't been given any information on screen, give them some.
                if (!getEPSResult().isSuccessful() && (getEPSResult().getErrorCode() != 10) && (getEPSResult().getOperatorMessage() != null))
                {
                    // Shown only for unsuccessful results that carry an operator message and are
                    // not error code 10. The message is then cleared, so the result itself returns
                    // no operator message.
                    getEPSHost().display("TXT_DECLINED\n" + getEPSResult().getOperatorMessage(), true);
                    getEPSResult().setOperatorMessage(null);
                }

                // If print buffer not empty and CVM-specific print flag false then suppress customer copy.
                if (printBuffer.size() > 0)
                {
                    // Each buffered receipt is decided on its own. With selective customer
                    // printing on, a customer copy is suppressed when its CustomerPrint property
                    // is false. With embedded printing on and a successful result, a customer copy
                    // is appended to the result text instead of printed. A merchant copy prints
                    // unless selective merchant printing is on and its MerchantPrint property is
                    // not true.
                    for (int i = 0; i < printBuffer.size(); i++)
                    {
                        boolean printNow = true;

                        // Any type that is not the customer type is handled as a merchant copy,
                        // with a warning when it is not the merchant type either.
                        boolean customerCopy = printBuffer.get(i).getReceiptType() == IPOSPrintReceiptRequest.TYPE_CUSTOMER;

                        if (customerCopy)
                        {
                            //selectively disable customer-copy print?
                            if (selectiveCustomerPrint)
                            {
                                // The property name is CustomerPrint. followed by the response's
                                // cardholder verification parameters, and a missing property
                                // counts as true, so the copy prints.
                                String overrideProperty = "CustomerPrint." + processTransactionResponse.getCardholderVerificationParameters();
                                if (solveConnectProperties.get(overrideProperty, true))
                                {
                                    epsLogger.debug("customer print enabled for <" + overrideProperty + ">");
                                }
                                else
                                {
                                    epsLogger.debug("customer print disabled for <" + overrideProperty + ">");
                                    printNow = false;
                                }
                            }

                            //embeddedPrinting: append customer-copy to eftClient payment cmd result
                            if (printNow && getEPSResult().isSuccessful() && embeddedPrinting)
                            {
                                // The customer text is split into lines, passed through the
                                // configured filters and appended to the result text. It is then
                                // not printed.
                                epsLogger.info("appending customer copy to payment result");
                                String[] printLines = printBuffer.get(i).getFormattedText().split("\\n|\\r");
                                printLines = filterPrintLines(printLines, embeddedPrintFilter);
                                getEPSResult().appendText(printLines, null);
                                printNow = false;
                            }
                        }
                        else
                        {
                            //selectively enable merchant-copy print?
                            if (printBuffer.get(i).getReceiptType() != IPOSPrintReceiptRequest.TYPE_MERCHANT)
                            {
                                epsLogger.warn("unidentified print type - assuming for merchant");
                            }
                            if (selectiveMerchantPrint)
                            {
                                // Here a missing MerchantPrint property counts as false. With both
                                // selective flags on and neither property defined, the customer
                                // copy prints and the merchant copy does not.
                                String overrideProperty = "MerchantPrint." + processTransactionResponse.getCardholderVerificationParameters();
                                if (solveConnectProperties.get(overrideProperty, false))
                                {
                                    epsLogger.info("merchant print enabled for <" + overrideProperty + "> - printing buffered text");
                                }
                                else
                                {
                                    epsLogger.debug("merchant print disabled for <" + overrideProperty + ">");
                                    printNow = false;
                                }
                             }
                         }

                        // Receipts that are not printed are still marked printed, so the
                        // pending-receipt check below does not reprint them.
                        if (printNow)
                        {
                            epsLogger.info("printing buffered text");
                            // The buffered request is printed through printFilteredReceipt; its
                            // return value is not checked here.
                            printFilteredReceipt(printBuffer.get(i));
                        }
                        else
                        {
                            // Signal that the receipt printing has completed.
                            setReceiptPrinted(printBuffer.get(i).getReceiptType(), true);
                        }
                    }

                    // Clear printBuffer
                    printBuffer.clear();
                }

                // Only for a successful result: each receipt type still pending with a stored
                // document is reprinted, merchant first. The first one that ends without printing
                // stops the loop and leads to reversing the authorisation.
                if (getEPSResult().isSuccessful())
                {
                    boolean receiptsPrinted = true;

                    // Make sure all receipts are printed (merchant, customer).
                    int[]   rcptTypes   = {IPOSPrintReceiptRequest.TYPE_MERCHANT, IPOSPrintReceiptRequest.TYPE_CUSTOMER};

                    for(int rcptIndex = 0; (receiptsPrinted && (rcptIndex < rcptTypes.length)); rcptIndex++)
                    {
                        // Reprint any receipt that is still pending.
                        if (getReceiptPending(rcptTypes[rcptIndex]) && (receiptDocumentSize(rcptTypes[rcptIndex]) > 0) && !reprintReceipt(rcptTypes[rcptIndex]))
                        {
                            receiptsPrinted = false;
                            break;
                        }
                    }

                    // If printing failed, reverse the authorisation.
                    if (!receiptsPrinted)
                    {
                        // The reversal always leaves the EPS result unsuccessful, so this run then
                        // returns false.
                        reverseAuthorisation();
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception from the stages or printing is logged and swallowed. The returned
                // value is still computed from the stage flag and the EPS result.
                epsLogger.error(TASK_DEBUG_PREFIX + "doWork: Failed. Exception "+ ex.getMessage(), ex);
            }
            finally
            {
                //*********************************
                // Reset any/all of the variables.
                //*********************************

                setPerformingTransaction(false);
                // The busy flags are always cleared here. performingReversal is not cleared here,
                // because reverseAuthorisation clears it in its own finally block. Closing the
                // cancellation connection here ends any cancel sent during this run.
                setAbortingTask(false);
                // Closes the connection that any cancellation was sent on.
                cancelSocketConnection.close();
            }

            // Success needs both the last stage's flag, normally set by finalise, and a successful
            // EPS result.
            result = getStageCompletedSuccessfully() && getEPSResult().isSuccessful();
        }

        // Return the completion status.
        return result;
    }

    /**
     * Handles an abort request. Checks are made in priority order and only the first match acts. A
     * pending print response, a reversal or an ongoing cancellation blocks the abort. An
     * outstanding device request is dropped and the display reset. Otherwise, a cancellation is
     * sent during a transaction or the main socket is aborted. Exceptions are logged, never
     * thrown.
     */
    @Override
    public void abort()
    {
        try
        {
            super.abort();

            // After a print request the transaction can no longer be cancelled, so only the
            // operator message is set.
            if (solveConnectResponsePending.get())
            {
                getEPSResult().setOperatorMessage("TXT_ERROR_UNABLE_TO_CANCEL");

                // We must wait until Solve Connect has responded before we can cancel the transaction.
                epsLogger.info(TASK_DEBUG_PREFIX + "abort: Solve Connect response is pending. Abort request cannot be actioned.");
            }
            else
            if (getPerformingReversal())
            {
                // We must wait until Solve Connect has responded before we can cancel the transaction.
                epsLogger.info(TASK_DEBUG_PREFIX + "abort: Ignoring abort request as we're currently reversing an authorisation.");
            }
            else
            if (getAbortingTask())
            {
                // We must wait until Solve Connect has responded before we can cancel the transaction.
                epsLogger.info(TASK_DEBUG_PREFIX + "abort: Ignoring abort request as we're currently reversing an authorisation.");
            }
            else
            if (awaitingDeviceAccessResponse.get())
            {
                // A device request is outstanding: clear the flag, then reset the display.
                epsLogger.info(TASK_DEBUG_PREFIX + "abort: Cancelling device request");
                // Only the flag is cleared here, and the display then goes back to the processing
                // message.
                awaitingDeviceAccessResponse.set(false); // Ensure we clear this.

                //re-display tender interface
                getEPSHost().display("TXT_PROCESSING_PLEASE_WAIT");
            }
            else
            {
                epsLogger.debug(TASK_DEBUG_PREFIX + "abort: Aborting transaction...");

                // Is a transaction in progress?
                if (getPerformingTransaction())
                {
                    // Yes - send a cancellation request.
                    if (!doSendCancelTransaction())
                    {
                        // Failure is only logged here. doSendCancelTransaction writes its own
                        // audit record when the open or the send fails.
                        epsLogger.error(TASK_DEBUG_PREFIX + "abort: Failed to send cancel transaction request.");
                    }
                }
                else
                if (socketConnection != null)
                {
                    epsLogger.debug(TASK_DEBUG_PREFIX + "abort: Not performing a transaction. Calling socketConnection.abort().");

                    // Outside a transaction there is nothing to cancel remotely, so the main
                    // socket is aborted directly.
                    socketConnection.abort();
                }
                else
                {
                    epsLogger.debug(TASK_DEBUG_PREFIX + "abort: Not performing a transaction. Nothing to do.");
                }
            }
        }
        catch (Exception ex)
        {
            epsLogger.error(TASK_DEBUG_PREFIX + "abort: Failed to abort transaction.", ex);
        }
    }

    @Override
    public void setEPSRequest(EPSRequest request)
    {
        epsRequest = request;
    }

    /**
     * Sets the cardTypeLookup object to the value of cardTypeLookup.
     *
     * @param cardTypeLookup the cardTypeLookup object to set.
     */
    @Override
    public void setCardTypeLookup(ICardTypeLookup cardTypeLookup)
    {
        this.cardTypeLookup = cardTypeLookup;
    }

    //***************
    // Stage helpers.
    //***************

    protected boolean doStageSubmitLineItems()
    {
        // Assume we'll fail.
        setStageCompletedSuccessfully(false);

        // Open the connection to Solve Connect and check the handshake has completed successfully.
        if (!openConnection(submitLineItemsStageHandler))
        {
            // The line-items stage follows the same open, send, wait and close pattern as the
            // other stages but waits a fixed 30 seconds. On a connect failure, the stage flag set
            // false above is what the method returns.
            setErrorText("TXT_FAILED_TO_CONNECT");
        }
        else
        if (!sendSubmitLineItemsRequest())
        {
            setErrorText("TXT_FAILED_TO_AUTHORISE");
        }
        else
        {
            // Wait for the response from Solve Connect (2 = completed normally).
            // Submitting line items uses the fixed 30-second wait rather than the transaction
            // timer.
            if (waitForResponse("doStageSubmitLineItems") != CompletionSignal.SIGNALLED)
            {
                // Existing error text is kept after the prefix. The line-items handler records an
                // ERROR message without signalling, so a timeout after one yields
                // TXT_FAILED_TO_AUTHORISE, a space and the service's text.
                setErrorText("TXT_FAILED_TO_AUTHORISE " + getErrorText());
            }
        }

        // Close the connection to Solve Connect.
        closeConnection();

        // Return the completion status.
        return getStageCompletedSuccessfully();
    }

    /**
     * Performs no exchange with the service; it logs and reports success.
     */
    protected boolean doStageSubmitLoyalty()
    {
        epsLogger.debug(TASK_DEBUG_PREFIX + "doStageSubmitLoyalty: Enter/Exit.");
        return true;
    }

    /**
     * Submits payment details on the main connection and waits at most the given milliseconds.
     * Only a signalled wait can succeed, and only if the handler recorded a successful response. A
     * timeout, an abort or an unknown wait result fails and puts a prefix before the existing
     * error text. The connection is closed on every path, and the stage flag is set to the local
     * outcome.
     */
    protected boolean doStageSubmitPayment(long timeoutMillisecondsRemaining)
    {
        boolean stageSuccessful = false;

        // Open the connection to Solve Connect and check the handshake has completed successfully.
        if (!openConnection(submitPaymentStageHandler))
        {
            setErrorText("TXT_FAILED_TO_CONNECT");
            epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitPayment: openConnection() failed.");
        }
        else
        if (!sendSubmitPaymentRequest())
        {
            setErrorText("TXT_FAILED_TO_AUTHORISE");
            epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitPayment: sendSubmitPaymentRequest() failed.");
        }
        else
        {
            // Wait for the response from Solve Connect.
            int waitResult;

            epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitPayment: Calling waitForResponseMilliseconds().");

            waitResult = waitForResponseMilliseconds(timeoutMillisecondsRemaining, "doStageSubmitPayment");

            epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitPayment: waitForResponseMilliseconds() returned. waitResult=" + waitResult);

            switch (waitResult)
            {
            case CompletionSignal.SIGNALLED: // completed normally
                stageSuccessful = getStageCompletedSuccessfully();
                // A signalled failure with no text yet, such as a response whose success result is
                // false, gets a generic text. errorOccurred, set by a connection error event,
                // selects the _ERROR variant.
                if (!stageSuccessful && (getErrorText().length() == 0))
                {
                    setErrorText(getErrorOccurred() ? "TXT_FAILED_TO_AUTHORISE_ERROR" : "TXT_FAILED_TO_AUTHORISE");
                }
                break;

            case CompletionSignal.TIMEDOUT: // timed out
            case CompletionSignal.ABORTED: // aborted
                // An ERROR message on this connection records its text without signalling, so the
                // wait runs out and that text is appended after the prefix here. If no text was
                // recorded, the result is the prefix plus a trailing space.
                setErrorText("TXT_FAILED_TO_AUTHORISE " + getErrorText());
                break;

            default:
                epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitPayment: Unhandled waitForResponse() result of " + waitResult);
                setErrorText("TXT_FAILED_TO_AUTHORISE " + getErrorText());
                break;
            }
        }

        // Close the connection to Solve Connect.
        closeConnection();

        // Written after closeConnection, so the stage flag reflects this method's decision rather
        // than whatever the handler last stored.
        setStageCompletedSuccessfully(stageSuccessful);

        // Return the completion status.
        return stageSuccessful;
    }

    /**
     * Sends the reversal of a submitted payment, built from processTransactionResponse, using the
     * submit-payment handler. It differs from the payment submit in having one failure text,
     * TXT_FAILED_TO_AUTHORISE_REVERSAL, and in treating an abort like any unknown wait result.
     */
    protected boolean doStageSubmitPaymentReversal(long timeoutMillisecondsRemaining)
    {
        boolean stageSuccessful = false;

        // Open the connection to Solve Connect and check the handshake has completed successfully.
        if (!openConnection(submitPaymentStageHandler))
        {
            setErrorText("TXT_FAILED_TO_CONNECT");
        }
        else
        if (!sendSubmitPaymentReversalRequest())
        {
            setErrorText("TXT_FAILED_TO_AUTHORISE_REVERSAL");
        }
        else
        {
            // Wait for the response from Solve Connect.
            int waitResult = waitForResponseMilliseconds(timeoutMillisecondsRemaining, "doStageSubmitPaymentReversal");
            switch (waitResult)
            {
            case CompletionSignal.SIGNALLED: // completed normally
                stageSuccessful = getStageCompletedSuccessfully();
                break;

            case CompletionSignal.TIMEDOUT: // timed out
                setErrorText("TXT_FAILED_TO_AUTHORISE_REVERSAL " + getErrorText());
                break;

            default:
                epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitPaymentReversal: Unhandled waitForResponse() result of " + waitResult);
                setErrorText("TXT_FAILED_TO_AUTHORISE_REVERSAL " + getErrorText());
                break;
            }
        }

        // Close the connection to Solve Connect.
        closeConnection();

        setStageCompletedSuccessfully(stageSuccessful);

        // Return the completion status.
        return stageSuccessful;
    }


    /**
     * eGift counterpart of the payment submit, with the same handler, waiting and error texts. The
     * request comes from sendSubmitEGiftRequest, which accepts only actions 15 and 16.
     */
    protected boolean doStageSubmitEGift(long timeoutMillisecondsRemaining)
    {
        boolean stageSuccessful = false;

        // Open the connection to Solve Connect and check the handshake has completed successfully.
        if (!openConnection(submitPaymentStageHandler))
        {
            setErrorText("TXT_FAILED_TO_CONNECT");
            epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitEGift: openConnection() failed.");
        }
        else
        if (!sendSubmitEGiftRequest())
        {
            setErrorText("TXT_FAILED_TO_AUTHORISE");
            epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitEGift: sendSubmitPaymentRequest() failed.");
        }
        else
        {
            // Wait for the response from Solve Connect.
            int waitResult;

            epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitEGift: Calling waitForResponseMilliseconds().");

            waitResult = waitForResponseMilliseconds(timeoutMillisecondsRemaining, "doStageSubmitPayment");

            epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitEGift: waitForResponseMilliseconds() returned. waitResult=" + waitResult);

            switch (waitResult)
            {
            case CompletionSignal.SIGNALLED: // completed normally
                stageSuccessful = getStageCompletedSuccessfully();
                if (!stageSuccessful && (getErrorText().length() == 0))
                {
                    setErrorText(getErrorOccurred() ? "TXT_FAILED_TO_AUTHORISE_ERROR" : "TXT_FAILED_TO_AUTHORISE");
                }
                break;

            case CompletionSignal.TIMEDOUT: // timed out
            case CompletionSignal.ABORTED: // aborted
                setErrorText("TXT_FAILED_TO_AUTHORISE " + getErrorText());
                break;

            default:
                epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitEGift: Unhandled waitForResponse() result of " + waitResult);
                setErrorText("TXT_FAILED_TO_AUTHORISE " + getErrorText());
                break;
            }
        }

        // Close the connection to Solve Connect.
        closeConnection();

        setStageCompletedSuccessfully(stageSuccessful);

        // Return the completion status.
        return stageSuccessful;
    }

    /**
     * Reverses an eGift with the same pattern as the payment reversal. The request it sends is a
     * submit-payment message with the settle action, not an eGift message.
     */
    protected boolean doStageSubmitEGiftReversal(long timeoutMillisecondsRemaining)
    {
        boolean stageSuccessful = false;

        // Open the connection to Solve Connect and check the handshake has completed successfully.
        if (!openConnection(submitPaymentStageHandler))
        {
            setErrorText("TXT_FAILED_TO_CONNECT");
        }
        else
        if (!sendSubmitEGiftReversalRequest())
        {
            setErrorText("TXT_FAILED_TO_AUTHORISE_REVERSAL");
        }
        else
        {
            // Wait for the response from Solve Connect.
            int waitResult = waitForResponseMilliseconds(timeoutMillisecondsRemaining, "doStageSubmitEGiftReversal");
            switch (waitResult)
            {
            case CompletionSignal.SIGNALLED: // completed normally
                stageSuccessful = getStageCompletedSuccessfully();
                break;

            case CompletionSignal.TIMEDOUT: // timed out
                setErrorText("TXT_FAILED_TO_AUTHORISE_REVERSAL " + getErrorText());
                break;

            default:
                epsLogger.error(TASK_DEBUG_PREFIX + "doStageSubmitEGiftReversal: Unhandled waitForResponse() result of " + waitResult);
                setErrorText("TXT_FAILED_TO_AUTHORISE_REVERSAL " + getErrorText());
                break;
            }
        }

        // Close the connection to Solve Connect.
        closeConnection();

        setStageCompletedSuccessfully(stageSuccessful);

        // Return the completion status.
        return stageSuccessful;
    }

    /**
     * Sends the process-transaction request and waits for its final response, which
     * ProcessTransactionHandler turns into the EPS result. If a normal authorisation times out, it
     * sends a cancellation over the second connection and waits again, for the cancellation
     * period, for the response on this connection. The stage flag ends as the local outcome, which
     * is false unless the first wait was signalled with a successful response.
     */
    protected boolean doStageProcessTransaction(long timeoutMillisecondsRemaining)
    {
        boolean stageSuccessful = false;

        // Assume we'll fail.
        setStageCompletedSuccessfully(false);

        // Open the connection to Solve Connect and check the handshake has completed successfully.
        if (!openConnection(processTransactionStageHandler))
        {
            setErrorText("TXT_FAILED_TO_CONNECT");
            epsLogger.error(TASK_DEBUG_PREFIX + "doStageProcessTransaction: openConnection() failed.");
        }
        else
        if (!sendProcessTransactionRequest())
        {
            setErrorText("TXT_FAILED_TO_PROCESS_TRANSACTION");
            epsLogger.error(TASK_DEBUG_PREFIX + "doStageProcessTransaction: sendProcessTransactionRequest() failed.");
        }
        else
        {
            // Wait for the response from Solve Connect.
            int waitResult = waitForResponseMilliseconds(timeoutMillisecondsRemaining, "doStageProcessTransaction");
            switch (waitResult)
            {
            case CompletionSignal.SIGNALLED: // completed normally
                stageSuccessful = getStageCompletedSuccessfully();
                // A signalled failure with no text, for example an error event that carried no
                // message, is given the generic processing-failure text.
                if (!stageSuccessful && (getErrorText().length() == 0))
                {
                    //Communication error: the TransactionResponse tag was missing for instance
                    setErrorText("TXT_FAILED_TO_PROCESS_TRANSACTION");
                }
                break;

            case CompletionSignal.TIMEDOUT: // timed out
                // Signal we've timed-out.
                authorisationTimedOut.set(true);

                // With authorisationTimedOut now set, a cancelled response that still arrives is
                // audited and shown as cancelled after timeout. The existing error text follows
                // the prefix.
                setErrorText("TXT_FAILED_TO_PROCESS_TRANSACTION " + getErrorText());

                AuditLogger.writeAuditLog(2, getTransactionNumber(), epsRequest, getPerformingReversal() ? "Reversal." : "Authorisation.");

                // A reversal or a cancellation already in progress gets no further cancel; only an
                // ordinary authorisation is cancelled here.
                if (getPerformingReversal())
                {
                    epsLogger.info(TASK_DEBUG_PREFIX + "doStageProcessTransaction: Reversal timed-out. No further action.");
                }
                else
                if (getAbortingTask())
                {
                    epsLogger.info(TASK_DEBUG_PREFIX + "doStageProcessTransaction: Cancellation timed-out. No further action.");
                }
                else
                {
                    // Send the cancel request to Solve Connect.
                    epsLogger.info(TASK_DEBUG_PREFIX + "doStageProcessTransaction: Authorisation timed-out. Sending cancellation request.");
                    // The cancel goes out on the cancellation connection, while the wait below is
                    // on the main connection's signal. It therefore ends when the final
                    // process-transaction response or an error arrives. The wait happens even if
                    // sending the cancel failed.
                    if (!doSendCancelTransaction())
                    {
                        epsLogger.error(TASK_DEBUG_PREFIX + "doStageProcessTransaction: Failed to send cancel request following timeout.");
                    }

                    // Wait for the response from Solve Connect.
                    waitResult = waitForResponseMilliseconds(cancellationTimeoutPeriodSeconds * 1000, "doStageProcessTransaction-cancel");
                    switch (waitResult)
                    {
                    // Even when the late response arrives, stageSuccessful stays false, so the
                    // stage is reported failed whatever the EPS result says.
                    case CompletionSignal.SIGNALLED: // completed normally
                        epsLogger.info(TASK_DEBUG_PREFIX + "doStageProcessTransaction: Response received following sending of cancel request. Transaction" + (getEPSResult().isSuccessful() ? "" : " not") + " authorised.");
                        break;

                    case CompletionSignal.TIMEDOUT: // timed out
                        epsLogger.info(TASK_DEBUG_PREFIX + "doStageProcessTransaction: Timeout following sending of cancellation request.");

                        setErrorText("TXT_FAILED_TO_PROCESS_TRANSACTION " + getErrorText());

                        AuditLogger.writeAuditLog(2, getTransactionNumber(), epsRequest, "After cancellation.");
                        break;

                    default:
                        epsLogger.error(TASK_DEBUG_PREFIX + "doStageProcessTransaction: Unhandled waitForResponse() result of "   + waitForResponseResultAsText(waitResult));
                        setErrorText("TXT_FAILED_TO_AUTHORISE " + getErrorText());
                        break;
                    }
                }
                break;

            // An abort during a reversal is only logged; otherwise the error text gains the
            // processing-failure prefix. The stage fails in both cases.
            case CompletionSignal.ABORTED: // aborted
                // Do we need to take some action following an abort?
                if (getPerformingReversal())
                {
                    epsLogger.error(TASK_DEBUG_PREFIX + "doStageProcessTransaction: Unexpected waitForResponse() result of 'ABORTED' while performing a reversal.");
                }
                else
                {
                    epsLogger.debug(TASK_DEBUG_PREFIX + "doStageProcessTransaction: Reversal aborted.");

                    setErrorText("TXT_FAILED_TO_PROCESS_TRANSACTION " + getErrorText());
                }
                break;

            default:
                epsLogger.error(TASK_DEBUG_PREFIX + "doStageProcessTransaction: Unhandled waitForResponse() result of " + waitForResponseResultAsText(waitResult));
                setErrorText("TXT_FAILED_TO_AUTHORISE " + getErrorText());
                break;
            }
        }

        // Close the connection to Solve Connect.
        closeConnection();

        // Overwrites the handler's stored result with the local outcome, which is false on every
        // path except a successful signalled first wait.
        setStageCompletedSuccessfully(stageSuccessful);

        // Return the completion status.
        return stageSuccessful;
    }

    /**
     * Closes out the transaction with the service. It runs after the earlier stages in doWork and
     * in reverseAuthorisation and waits a fixed 60 seconds. It returns the flag set by
     * FinaliseHandler, which stays false if no finalise response arrived.
     */
    protected boolean doStageFinalise()
    {
        // Assume we'll fail.
        setStageCompletedSuccessfully(false);

        // Open the connection to Solve Connect and check the handshake has completed successfully.
        if (!openConnection(finaliseStageHandler))
        {
            setErrorText("TXT_FAILED_TO_CONNECT");
        }
        else
        if (!sendFinaliseRequest())
        {
            setErrorText("TXT_FAILED_TO_FINALISE");
        }
        else
        {
            // Wait for the response from Solve Connect (2 = completed normally).
            // Finalise uses a fixed 60-second wait, independent of the transaction timer.
            if (waitForResponseMilliseconds(60000, "doStageFinalise") != CompletionSignal.SIGNALLED)
            {
                // An ERROR message records text without signalling, so in that case the stage ends
                // here after the 60 seconds with the text appended.
                setErrorText("TXT_FAILED_TO_FINALISE " + getErrorText());
            }
        }

        // Close the connection to Solve Connect.
        closeConnection();

        // Return the completion status.
        return getStageCompletedSuccessfully();
    }

    //**********
    // Requests.
    //**********

    protected boolean doSendCancelTransaction()
    {
        // Assume we can't send a cancellation request.
        boolean result = false;

        try
        {
            // abortingTask is raised before anything is attempted and stays raised, even when the
            // send fails, until doWork's finally block clears it. While it is set, the timeout
            // path sends no second cancellation and new doWork runs are refused.
            setAbortingTask(true);

            // Open a connection to Solve Connect.
            if (!openCancelTransactionConnection())
            {
                epsLogger.error(TASK_DEBUG_PREFIX + "doCancelRequest: Failed to open connection to Solve Connect. Cannot abort transaction.");
                // Audit records are written for open and send failures. An exception is only
                // logged.
                AuditLogger.writeAuditLog(6, getTransactionNumber(), epsRequest, "Failed open connection to Solve Connect. Could not send cancel request.");
            }
            else
            if (!sendCancelTransactionRequest())
            {
                epsLogger.error(TASK_DEBUG_PREFIX + "doCancelRequest: Failed to send cancellation request to Solve Connect. Cannot abort transaction.");
                AuditLogger.writeAuditLog(6, getTransactionNumber(), epsRequest, "Failed to send cancel request.");
            }
            else
            {
                // We've sent the cancellation request.
                epsLogger.info(TASK_DEBUG_PREFIX + "doCancelRequest: Cancellation request sent to Solve Connect.");

                // true means the request was written, not that the service accepted the
                // cancellation.
                result = true;
            }
         }
        catch (Exception ex)
        {
            epsLogger.error(TASK_DEBUG_PREFIX + "doCancelRequest: Exception.", ex);
        }

        // Return our success/failure.
        return result;
    }

    /**
     * Opens the main connection for one stage and installs that stage's handler. The closed signal
     * is cleared first, so closeConnection waits for this connection's close. reset re-enables
     * data events that the handler may have disabled after its last final response. If open fails,
     * nothing else changes and false is returned.
     */
    protected boolean openConnection(ICardTenderSolveMessageHandler taskEventListener)
    {
        boolean result = false;

        // socketConnection must be non-null here; it is dereferenced without a check.
        if (socketConnection.open())
        {
            result = true;

            // Reset the connection closed signal.
            connectionClosedSignal.clear();

            // Ensure the device auto-disables when the connection is closed.
            socketConnection.setAutoDisable(true);
            // The device is left disabled until the send method enables it just before writing its
            // request.
            socketConnection.setDeviceEnabled(false);

            // Call the reset() method on the message handler.
            taskEventListener.reset();
            taskConnectionListener.setTaskEventHandler(taskEventListener);
        }
        else
        {
            epsLogger.error(TASK_DEBUG_PREFIX + "openConnection: open() failed.");
        }

        return result;
    }

    /**
     * Ends a stage's connection. With the closing flag raised, it waits up to 30 seconds for the
     * handler to report the connection closed, then closes the socket in any case and lowers the
     * flag. A socket that is already closed skips the wait.
     */
    protected void closeConnection()
    {
        // Notify the socket connection we're closing the connection.
        setClosingConnection(true);

        // Is the socket still open?
        if (socketConnection.isOpen())
        {
            // Wait for the connection to close (3 = timed out).
            if (connectionClosedSignal.waitForSignal(30000, "closeConnection") == CompletionSignal.TIMEDOUT)
            {
                // A timeout here is only logged; the socket is closed below regardless.
                epsLogger.error(TASK_DEBUG_PREFIX + "closeConnection: Timeout waiting for connection to close.");
            }
        }

        // Close the connection.
        socketConnection.close();

        setClosingConnection(false);
    }

    /**
     * Prepares and opens the cancellation connection. Unlike openConnection, it installs no
     * handler and does not touch connectionClosedSignal.
     */
    protected boolean openCancelTransactionConnection()
    {
        boolean result = false;

        // Ensure the device auto-disables when the connection is closed.
        cancelSocketConnection.setAutoDisable(true);
        cancelSocketConnection.setDeviceEnabled(false);

        // A failed open is not retried; doSendCancelTransaction then logs and audits the failure.
        if (cancelSocketConnection.open())
        {
            result = true;
        }
        else
        {
            epsLogger.error(TASK_DEBUG_PREFIX + "openCancelTransactionConnection: open() failed.");
        }

        return result;
    }

    // These wrappers are used to abstract the wait period.
    protected int waitForResponse(String function)
    {
        // Fixed 30-second wait, used only by the line-items stage; the other stages pass their own
        // period.
        return waitForResponseMilliseconds(30000, function);
    }

    /**
     * All stage waits go through the one response signal; the returned code is compared with the
     * CompletionSignal constants.
     */
    protected int waitForResponseMilliseconds(long maxWaitPeriod, String function)
    {
        return stageResponseReceivedSignal.waitForSignal(maxWaitPeriod, function);
    }

    protected String waitForResponseResultAsText(int waitResult)
    {
        return stageResponseReceivedSignal.waitResultAsText(waitResult);
    }

    /**
     * Reports whether the signal's wait timer is enabled. The handlers check it before suspending
     * or resuming, so they do not touch a timer that has been disabled.
     */
    protected boolean waitForResponseTimeoutEnabled()
    {
        return stageResponseReceivedSignal.timerEnabled;
    }

    protected void disableWaitForResponseTimeout()
    {
        stageResponseReceivedSignal.disableTimeout();
    }

    /**
     * Suspended when the service asks for operator input, and resumed once the reply has been
     * sent.
     */
    protected void suspendWaitForResponseTimeout()
    {
        stageResponseReceivedSignal.suspendTimeout();
    }

    protected void resumeWaitForResponseTimeout()
    {
        stageResponseReceivedSignal.resumeTimeout();
    }

    //************
    // Accessors.
    //************

    public boolean getStageCompletedSuccessfully()
    {
        return stageCompletedResult;
    }

    public void setStageCompletedSuccessfully(boolean completedSuccessfully)
    {
        stageCompletedResult = completedSuccessfully;
    }

    /**
     * Tells the main connection's listener that a response arrived. Each handler calls it just
     * before signalling the stage wait.
     */
    protected void signalTaskConnectorResponseReceived()
    {
        taskConnectionListener.setResponseReceived(true);
    }

    /**
     * Clears the error text.
     */
    protected void resetErrorText()
    {
        errorText = "";
    }

    /**
     * Obtains the error text.
     *
     * @return the error text set by the last called <code>setErrorText()</code>
     *         function.
     */
    protected String getErrorText()
    {
        return errorText;
    }

    /**
     * Sets the error text to the specified string.
     *
     * @param errorText the new error.
     */
    protected void setErrorText(String errorText)
    {
        // Is the string empty? We won't overwrite the string if its empty.
        if ((errorText != null) && (errorText.length() > 0))
        {
            // Keep our field up-to-date.
            this.errorText = errorText;

            // Set the operator message to the error if its not already set.
            EPSResult epsResult = getEPSResult();
            // The first non-empty error of a transaction becomes the operator message, and later
            // errors update errorText only. For example, TXT_FAILED_TO_CONNECT followed by
            // TXT_FAILED_TO_FINALISE leaves the first as the operator message. An operator message
            // set to empty, as ProcessTransactionHandler does for some results, is filled by the
            // next error text.
            if (epsResult != null)
            {
                if (epsResult.getOperatorMessage() == null)
                {
                    epsResult.setOperatorMessage(errorText);
                }
                else
                if (epsResult.getOperatorMessage().length() == 0)
                {
                    epsResult.setOperatorMessage(errorText);
                }
            }
        }
    }

    protected boolean getPerformingReversal()
    {
        return performingReversal;
    }

    protected void setPerformingReversal(boolean performingReversal)
    {
        this.performingReversal = performingReversal;
    }

    protected boolean getPerformingTransaction()
    {
        return performingTransaction;
    }

    protected void setPerformingTransaction(boolean performingTransaction)
    {
        this.performingTransaction = performingTransaction;
    }

    protected boolean getErrorOccurred()
    {
        return errorOccurred;
    }

    protected void setErrorOccurred(boolean errorOccurred)
    {
        this.errorOccurred = errorOccurred;
    }

    protected boolean getAbortingTask()
    {
        return abortingTask;
    }

    protected void setAbortingTask(boolean abortingTask)
    {
        this.abortingTask = abortingTask;
    }

    /*******************/
    /**  Utility code **/
    /*******************/

    protected Date convertTransactionDateTimeToAcquirerTimestamp(String date, String time)
    {
        // Builds a local-time Date from a yyyyMMdd date string and an HHmmss time string;
        // characters beyond those positions are ignored. Any failure, such as a null, short or
        // non-numeric input, is logged and the current time is returned, so callers never get
        // null.
        Date   acquirerTimestamp = null;

        try
        {
            // The calendar starts at the current time in the default zone, so every field is set
            // explicitly and milliseconds are zeroed.
            Calendar cal = new GregorianCalendar();

            cal.set(Calendar.YEAR,         Integer.parseInt(date.substring(0, 4)));
            // Calendar months are zero-based, hence the minus one.
            cal.set(Calendar.MONTH,        Integer.parseInt(date.substring(4, 6))-1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(6, 8)));
            cal.set(Calendar.HOUR_OF_DAY,  Integer.parseInt(time.substring(0, 2)));
            cal.set(Calendar.MINUTE,       Integer.parseInt(time.substring(2, 4)));
            cal.set(Calendar.SECOND,       Integer.parseInt(time.substring(4, 6)));
            cal.set(Calendar.MILLISECOND,  0);

            acquirerTimestamp = cal.getTime();
        }
        catch (Exception e)
        {
            epsLogger.error(TASK_DEBUG_PREFIX + "convertTransactionDateTimeToAcquirerTimestamp: Failed to convert " + date + "/" + time + " to Date object. Using current time instead ", e);
        }

        return acquirerTimestamp != null ? acquirerTimestamp : new Date();
    }

    /**
     * Converts a 10-character date laid out as year, separator, month, separator, day into MMYY.
     * Characters 5 and 6 give the month, and characters 2 and 3 give the year's last two digits,
     * so 1234-56-78 becomes 5634. A null date gives an empty string, a wrong length gives an empty
     * string and a log entry, and a non-numeric result gives null.
     */
    protected String convertDateYYYYMMDD2MMYY(String date)
    {
        String result = "";

        if (date != null)
        {
            if (date.length() == 10)
            {
                result = date.substring(5,7);
                result += date.substring(2,4);

                try
                {
                    // Validate that the result is numeric.
                    new Integer(result);
                }
                catch(NumberFormatException n)
                {
                    epsLogger.error("invalid date format <" + date + ">");
                    result = null;
                }
            }
            else
            {
                epsLogger.error("invalid date format <" + date + ">");
            }
        }

        return result;
    }

    /**
     * Fills the request's card token and origin from a stored token. In auto mode the token is
     * sent unchanged and its origin is chosen by comparing its format with the local and central
     * formats. Otherwise the text before the first slash is the token and the rest is the origin
     * marker. For example, 12345/L is local, while 12345/C and a bare 12345 are central. ab/cd/L
     * gives token ab with marker cd/L, so central. A null or empty token sets nothing.
     */
    protected void setTokenAndOrigin(ISubmitPaymentRequest request, String tokenText)
    {
        // strip token origin, if present:
        if ((tokenText != null) && (tokenText.length() > 0))
        {
            if (autoTokenOrigin)
            {
                request.setCardToken(tokenText);
                // While localTokenFormat is null no token can match it, so tokens are treated as
                // central until a local format has been configured or learned.
                if (tokenFormat(tokenText).equals(localTokenFormat))
                {
                    epsLogger.debug("token identified as local");
                    request.setCardTokenOrigin("local");
                }
                else
                {
                    if (tokenFormat(tokenText).equals(centralTokenFormat))
                    {
                        epsLogger.debug("token identified as central");
                    }
                    else
                    {
                        epsLogger.warn("unidentified token - assuming central");
                    }
                    request.setCardTokenOrigin("central");
                }
            }
            else
            {
                // Only the first slash is taken as the separator.
                int seperatorPosn = tokenText.indexOf("/", 0);

                if (seperatorPosn != -1)
                {
                    // We've found a token origin. Attach the token.
                    request.setCardToken(tokenText.substring(0, seperatorPosn));
                    if ("L".equals(tokenText.substring(seperatorPosn + 1)))
                    {
                        request.setCardTokenOrigin("local");
                    }
                    else
                    {
                        if (!"C".equals(tokenText.substring(seperatorPosn + 1)))
                        {
                            epsLogger.warn("missing/invalid token origin character - assuming central");
                        }
                        request.setCardTokenOrigin("central");
                    }
                }
                else
                {
                    epsLogger.warn("missing/invalid token origin character - assuming central");
                    request.setCardToken(tokenText);
                    request.setCardTokenOrigin("central");
                }
            }
        }
    }

    //**********
    // Requests.
    //**********

    protected boolean sendSubmitLineItemsRequest()
    {
        // Assume we won't be able to send the request.
        boolean   result = false;

        // Clear the result.
        setStageCompletedSuccessfully(false);

        //**************************************
        // Generate the SubmittalRequest class.
        //**************************************

        ISubmitLineItemsRequest submitRequest = (ISubmitLineItemsRequest)POSRequestFactory.newInstance(IPOSMessage.SUBMIT_LINE_ITEMS);

        initialisePOSMessage(submitRequest);

        //********************************
        // Add the product line items.
        //********************************

        ListIterator<EPSProduct> it = epsRequest.getProducts().listIterator();
        while(it.hasNext())
        {
            EPSProduct  product = it.next();
            ISolveConnectLineItem item = submitRequest.addLineItem();

            // Product id, description, quantity and value map onto code, category, quantity and
            // spend, one line item per product in list order.
            item.setProductCode(product.getId());
            item.setProductCategory(product.getDescription());
            item.setQuantity(product.getQuantity());
            item.setSpend(product.getValue());
        }

        //*****************************************
        // Reset the variables and signals, then
        // send the request.
        //*****************************************

        stageResponseReceivedSignal.clear();

        // The signal was cleared before the device is enabled and the message sent, so only a
        // response to this request can end the stage's wait.
        socketConnection.setDeviceEnabled(true);

        result = doSendMessage(submitRequest.toBytes());

        // Return the result.
        return result;
    }

    /**
     * Builds and sends the submit-payment request from epsRequest, always with the auth-and-settle
     * action. Actions 1 and 5 become a purchase or a purchase with cashback, and action 2 a
     * refund. Any other action is logged and nothing is sent, so false is returned and the stage
     * fails with TXT_FAILED_TO_AUTHORISE.
     */
    protected boolean sendSubmitPaymentRequest()
    {
        // Assume we won't be able to send the request.
        boolean result = false;

        // Clear the result.
        setStageCompletedSuccessfully(false);

        //**************************************
        // Generate the SubmittalRequest class.
        //**************************************

        ISubmitPaymentRequest submitRequest = (ISubmitPaymentRequest)POSRequestFactory.newInstance(IPOSMessage.SUBMIT_PAYMENT);

        initialisePOSMessage(submitRequest);

        int paymentType = ISubmitPaymentRequest.PAYMENT_TYPE_UNKNOWN;

        // Assign the transaction type (2 = purchase, 3 = purchase with cashback, 4 = refund).
        switch (epsRequest.getAction())
        {
        case 1:
        case 5:
            // Customer-not-present transactions never carry cashback.
            if ((epsRequest.isCashbackRequested() || forcePurchaseWithCashback) && !epsRequest.isCustomerNotPresent())
            {
                // For example, action 5 with cashback requested and the customer present gives
                // purchase with cashback. The same request with the customer not present gives a
                // plain purchase.
                paymentType = ISubmitPaymentRequest.PAYMENT_TYPE_PURCHASE_WITH_CASHBACK;
            }
            else
            {
                paymentType = ISubmitPaymentRequest.PAYMENT_TYPE_PURCHASE;
            }
            break;

        case 2:
            paymentType = ISubmitPaymentRequest.PAYMENT_TYPE_REFUND;
            break;

        default:
            break;
        }

        // Anything to do?
        if (paymentType == ISubmitPaymentRequest.PAYMENT_TYPE_UNKNOWN)
        {
            // We don't support the action supplied by a caller.
            epsLogger.error(TASK_DEBUG_PREFIX + "sendSubmitPaymentRequest: Unsupported action " + epsRequest.getAction());
        }
        else
        {
            // Add the payment information.
            submitRequest.setDescription(transactionReference.getTransactionReference());
            submitRequest.setTransactionAction(ISubmitPaymentRequest.ACTION_AUTH_AND_SETTLE);
            submitRequest.setTransactionType(paymentType);
            submitRequest.setTotalAmount(epsRequest.getValue());
            submitRequest.setCashbackAmount(epsRequest.getCashback());
            submitRequest.setGratuity(epsRequest.getGratuity());
            // The request's currency is converted to its numeric code through EFTLinkCurrency.
            submitRequest.setCurrencyCode(EFTLinkCurrency.getInstance(epsRequest.getCurrency()).getNumericCode());
            submitRequest.setCountryCode(countryCode);
            EPSCard epsCard = epsRequest.getCard();

            // Set the customer & source to the operation requested.
            if (epsRequest.isCustomerNotPresent())
            {
                // Perform a MOTO transaction.
                submitRequest.setTransactionCustomer(ISubmitPaymentRequest.CUSTOMER_NOT_PRESENT);
                // Customer-not-present payments are always keyed, and they carry the card's
                // security code when a card is supplied.
                submitRequest.setTransactionSource(IMessage.TRANSACTION_SOURCE_KEYED);
                if (epsCard != null)
                {
                    submitRequest.setCardSecurityCode(epsCard.getSecurityCode());
                }
            }
            else
            {
                // Customer present.
                submitRequest.setTransactionCustomer(ISubmitPaymentRequest.CUSTOMER_PRESENT);
                // A present customer's payment is keyed only when the card's entry mode is 1.
                // Otherwise, including when no card is supplied, it is sent as ICC.
                if (epsCard != null && epsCard.getEntryMode() == 1)
                {
                    submitRequest.setTransactionSource(IMessage.TRANSACTION_SOURCE_KEYED);
                }
                else
                {
                    submitRequest.setTransactionSource(IMessage.TRANSACTION_SOURCE_ICC);
                }
            }

            // A stored token on the card is split into token and origin by setTokenAndOrigin.
            if (epsCard != null)
            {
                //read token and origin, if present:
                setTokenAndOrigin(submitRequest, epsCard.getToken());
            }

            //*****************************************************
            // Clear the signals, then send the submittal request.
            //*****************************************************

            stageResponseReceivedSignal.clear();

            socketConnection.setDeviceEnabled(true);

            result = doSendMessage(submitRequest.toBytes());
        }

        // Return the result.
        return result;
    }

    /**
     * Builds the reversal of the last processed transaction with the settle action. A purchase
     * (action 1 or 5) is reversed by a refund carrying the transaction reference description, and
     * a refund (action 2) by a purchase. Amount, token, token origin and auth code come from
     * processTransactionResponse, so a process-transaction response must have been received. The
     * source is always keyed.
     */
    protected boolean sendSubmitPaymentReversalRequest()
    {
        // Assume we won't be able to send the request.
        boolean result = false;

        // Clear the result.
        setStageCompletedSuccessfully(false);

        //**************************************
        // Generate the SubmittalRequest class.
        //**************************************

        ISubmitPaymentRequest submitReversalRequest = (ISubmitPaymentRequest)POSRequestFactory.newInstance(IPOSMessage.SUBMIT_PAYMENT);

        initialisePOSMessage(submitReversalRequest);

        int paymentType = ISubmitPaymentRequest.PAYMENT_TYPE_UNKNOWN;

        // Assign the transaction type.
        switch (epsRequest.getAction())
        {
        case 1:
        case 5:
            paymentType = ISubmitPaymentRequest.PAYMENT_TYPE_REFUND;
            submitReversalRequest.setDescription(transactionReference.getTransactionReference());
            break;

        case 2:
            paymentType = ISubmitPaymentRequest.PAYMENT_TYPE_PURCHASE;
            break;

        default:
            break;
        }

        // Anything to do?
        if (paymentType == ISubmitPaymentRequest.PAYMENT_TYPE_UNKNOWN)
        {
            // We don't support the action supplied by a caller.
            epsLogger.error(TASK_DEBUG_PREFIX + "sendSubmitPaymentReversalRequest: Unsupported action " + epsRequest.getAction());
        }
        else
        {
            // Add the payment information.
            submitReversalRequest.setTransactionAction(ISubmitPaymentRequest.ACTION_SETTLE);
            submitReversalRequest.setTransactionType(paymentType);
            submitReversalRequest.setTransactionSource(IMessage.TRANSACTION_SOURCE_KEYED);
            submitReversalRequest.setTotalAmount(processTransactionResponse.getTotalAmount());
            submitReversalRequest.setCardToken(processTransactionResponse.getCardToken());
            // The origin is copied from the response as received, without the slash-suffix
            // handling used for stored tokens.
            submitReversalRequest.setCardTokenOrigin(processTransactionResponse.getCardTokenOrigin());
            submitReversalRequest.setTransactionCustomer(epsRequest.isCustomerNotPresent() ? ISubmitPaymentRequest.CUSTOMER_NOT_PRESENT : ISubmitPaymentRequest.CUSTOMER_PRESENT);
            submitReversalRequest.setAuthCode(processTransactionResponse.getAuthCode());

            //*****************************************************
            // Clear the signals, then send the submittal request.
            //*****************************************************

            stageResponseReceivedSignal.clear();

            socketConnection.setDeviceEnabled(true);

            result = doSendMessage(submitReversalRequest.toBytes());
        }

        // Return the result.
        return result;
    }

    /**
     * Builds the eGift request: action 15 is a refund and 16 a purchase, while other actions are
     * logged and nothing is sent. The customer is always marked present. The source is keyed when
     * the card's entry mode is 1, otherwise swiped, and no token is attached.
     */
    protected boolean sendSubmitEGiftRequest()
    {
        // Assume we won't be able to send the request.
        boolean result = false;

        // Clear the result.
        setStageCompletedSuccessfully(false);

        //**************************************
        // Generate the SubmittalRequest class.
        //**************************************

        ISubmitEGiftRequest submitRequest = (ISubmitEGiftRequest)POSRequestFactory.newInstance(IPOSMessage.SUBMIT_EGIFT);

        initialisePOSMessage(submitRequest);

        int paymentType = ISubmitEGiftRequest.PAYMENT_TYPE_UNKNOWN;

        // Assign the transaction type.
        switch (epsRequest.getAction())
        {
        case 15:
            paymentType = ISubmitEGiftRequest.PAYMENT_TYPE_REFUND;
            break;

        case 16:
            paymentType = ISubmitEGiftRequest.PAYMENT_TYPE_PURCHASE;
            break;

        default:
            break;
        }

        // Anything to do?
        if (paymentType == ISubmitEGiftRequest.PAYMENT_TYPE_UNKNOWN)
        {
            // We don't support the action supplied by a caller.
            epsLogger.error(TASK_DEBUG_PREFIX + "sendSubmitEGiftRequest: Unsupported action " + epsRequest.getAction());
        }
        else
        {
            // Add the payment information.
            submitRequest.setTransactionAction(ISubmitEGiftRequest.ACTION_AUTH_AND_SETTLE);
            submitRequest.setTransactionType(paymentType);
            submitRequest.setTotalAmount(epsRequest.getValue());
            submitRequest.setCurrencyCode(EFTLinkCurrency.getInstance(epsRequest.getCurrency()).getNumericCode());
            submitRequest.setCountryCode(countryCode);

            EPSCard epsCard = epsRequest.getCard();

            // Customer present.
            submitRequest.setTransactionCustomer(ISubmitEGiftRequest.CUSTOMER_PRESENT);
            if (epsCard != null && epsCard.getEntryMode() == 1)
            {
                submitRequest.setTransactionSource(IMessage.TRANSACTION_SOURCE_KEYED);
            }
            else
            {
                submitRequest.setTransactionSource(IMessage.TRANSACTION_SOURCE_SWIPED);
            }

            //*****************************************************
            // Clear the signals, then send the submittal request.
            //*****************************************************

            stageResponseReceivedSignal.clear();

            socketConnection.setDeviceEnabled(true);

            result = doSendMessage(submitRequest.toBytes());
        }

        // Return the result.
        return result;
    }

    /**
     * Reverses an eGift using a submit-payment message: actions 1, 5 and 16 become a refund, and
     * action 2 a purchase. As in the payment reversal, the amount, token, origin and auth code are
     * taken from processTransactionResponse.
     */
    protected boolean sendSubmitEGiftReversalRequest()
    {
        // Assume we won't be able to send the request.
        boolean result = false;

        // Clear the result.
        setStageCompletedSuccessfully(false);

        //**************************************
        // Generate the SubmittalRequest class.
        //**************************************

        ISubmitPaymentRequest submitReversalRequest = (ISubmitPaymentRequest)POSRequestFactory.newInstance(IPOSMessage.SUBMIT_PAYMENT);

        initialisePOSMessage(submitReversalRequest);

        int paymentType = ISubmitPaymentRequest.PAYMENT_TYPE_UNKNOWN;

        // Assign the transaction type.
        switch (epsRequest.getAction())
        {
        case 1:
        case 5:
        case 16:
            paymentType = ISubmitPaymentRequest.PAYMENT_TYPE_REFUND;
            break;

        case 2:
            paymentType = ISubmitPaymentRequest.PAYMENT_TYPE_PURCHASE;
            break;

        default:
            break;
        }

        // Anything to do?
        if (paymentType == ISubmitPaymentRequest.PAYMENT_TYPE_UNKNOWN)
        {
            // We don't support the action supplied by a caller.
            epsLogger.error(TASK_DEBUG_PREFIX + "sendSubmitPaymentReversalRequest: Unsupported action " + epsRequest.getAction());
        }
        else
        {
            // Add the payment information.
            submitReversalRequest.setTransactionAction(ISubmitPaymentRequest.ACTION_SETTLE);
            submitReversalRequest.setTransactionType(paymentType);
            submitReversalRequest.setTransactionSource(IMessage.TRANSACTION_SOURCE_KEYED);
            submitReversalRequest.setTotalAmount(processTransactionResponse.getTotalAmount());
            submitReversalRequest.setCardToken(processTransactionResponse.getCardToken());
            submitReversalRequest.setCardTokenOrigin(processTransactionResponse.getCardTokenOrigin());
            submitReversalRequest.setTransactionCustomer(epsRequest.isCustomerNotPresent() ? ISubmitPaymentRequest.CUSTOMER_NOT_PRESENT : ISubmitPaymentRequest.CUSTOMER_PRESENT);
            submitReversalRequest.setAuthCode(processTransactionResponse.getAuthCode());

            //*****************************************************
            // Clear the signals, then send the submittal request.
            //*****************************************************

            stageResponseReceivedSignal.clear();

            socketConnection.setDeviceEnabled(true);

            result = doSendMessage(submitReversalRequest.toBytes());
        }

        // Return the result.
        return result;
    }

    /**
     * The process request carries only the common message fields set by initialisePOSMessage.
     * Unlike the submit senders, it leaves the stage flag alone, because doStageProcessTransaction
     * has already reset it.
     */
    protected boolean sendProcessTransactionRequest()
    {
        // Assume we won't be able to send the request.
        boolean result = false;

        //**************************************
        // Generate the ProcessTransactionRequest class.
        //**************************************

        IProcessTransactionRequest processTransactionRequest = (IProcessTransactionRequest)POSRequestFactory.newInstance(IPOSMessage.PROCESS_TRANSACTION);

        initialisePOSMessage(processTransactionRequest);

        //*****************************************************
        // Clear the signals, then send the process transaction request.
        //*****************************************************

        stageResponseReceivedSignal.clear();

        socketConnection.setDeviceEnabled(true);

        result = doSendMessage(processTransactionRequest.toBytes());

        // Return the result.
        return result;
    }

    /**
     * Builds the cancel request and sends it on the cancellation connection, with
     * cancelTransactionHandler installed on that connection's listener. The main response signal
     * is cleared here too. The connection stays open until doWork closes it.
     */
    protected boolean sendCancelTransactionRequest()
    {
        //**************************************
        // Generate the CancelTransactionRequest class.
        //**************************************

        ICancelTransactionRequest cancelTransactionRequest = (ICancelTransactionRequest)POSRequestFactory.newInstance(IPOSMessage.CANCEL_TRANSACTION);

        initialisePOSMessage(cancelTransactionRequest);

        //*****************************************************
        // Clear the signals, set the eventListener, then send the request.
        //*****************************************************

        stageResponseReceivedSignal.clear();

        cancelTaskConnectionListener.setTaskEventHandler(cancelTransactionHandler);

        cancelSocketConnection.setDeviceEnabled(true);

        boolean result = false;

        // The request is written only if open reports the connection open; otherwise false is
        // returned.
        if (cancelSocketConnection.open())
        {
            result = cancelSocketConnection.send(cancelTransactionRequest.toBytes());
        }

        return result;
    }

    /**
     * Finalise also carries only the common fields; its response is handled by FinaliseHandler.
     */
    protected boolean sendFinaliseRequest()
    {
        // Create a finalise request.
        IFinaliseRequest request = (IFinaliseRequest)POSRequestFactory.newInstance(IPOSMessage.FINALISE);

        initialisePOSMessage(request);

        // Send the finalise request.
        stageResponseReceivedSignal.clear();
        socketConnection.setDeviceEnabled(true);

        return doSendMessage(request.toBytes());
    }

    /**
     * Prints a stored receipt document through the host, tagging merchant copies with a Merchant
     * attribute. A failed print asks the operator to retry or cancel, and repeats until printing
     * succeeds, the operator cancels or the choice request fails. Only the last two return false.
     * An absent or empty document returns false with a log entry.
     */
    protected boolean reprintReceipt(int receiptType)
    {
        // Assume we'll succeed.
        boolean    receiptPrinted = true;

        // Is this a customer copy?
        boolean customerCopy = receiptType == IPOSPrintReceiptRequest.TYPE_CUSTOMER;

        // Load the receipt text.
        String[]  lines = readReceiptDocumentFromDisk(receiptType);
        String[] attributes = null;

        // Tag the merchant copies as such.
        if (!customerCopy)
        {
            attributes = new String[] { "Merchant" };
        }

        // Only allow printing if there is receipt text.
        if ((lines != null) && (lines.length > 0))
        {
            // The print request is built once and reused for every retry.
            DeviceRequest printRequest = new DeviceRequest(30);
            printRequest.setText(lines, attributes);

            DeviceResponse printResponse;
            // The loop has no count limit; it ends only on a successful print, an operator cancel
            // or a failed choice request.
            for (;;)
            {
                printResponse = getEPSHost().deviceAccess(printRequest);

                if (printResponse.isSuccessful())
                {
                    break;
                }
                else
                {
                    // Re-print or cancel?
                    DeviceRequest choiceRequest = new DeviceRequest();
                    choiceRequest.setAction(3);
                    choiceRequest.setText("TXT_AUTH_RECEIPT_PRINT_FAILED_RETRY_CANCEL");
                    choiceRequest.setLabels(new String[] { "TXT_AUTH_RECEIPT_PRINT_RETRY",
                                                           "TXT_AUTH_RECEIPT_PRINT_CANCEL" });
                    choiceRequest.setTarget(1);

                    DeviceResponse choiceResponse = getEPSHost().deviceAccess(choiceRequest);

                    // A true boolean input means retry. Anything else, or a failed choice request,
                    // ends with the receipt unprinted.
                    if (!choiceResponse.isSuccessful() || !choiceResponse.getOperatorInputBoolean())
                    {
                        receiptPrinted = false;
                        break;
                    }
                }
            }
        }
        else
        {
            receiptPrinted = false;

            switch (receiptType)
            {
            case IPOSPrintReceiptRequest.TYPE_MERCHANT:
                epsLogger.error(TASK_DEBUG_PREFIX + "reprintReceipt. No Merchant receipt text to print.");
                break;

            case IPOSPrintReceiptRequest.TYPE_CUSTOMER:
                epsLogger.error(TASK_DEBUG_PREFIX + "reprintReceipt. No Customer receipt text to print.");
                break;
            }
        }

        // Return our success state.
        return receiptPrinted;
    }


    /**
     * Reverses a successful authorisation whose receipts could not be printed. It runs the
     * reversal submit and process stages, then marks the EPS result unsuccessful, clears its auth
     * code and finalises. The original payment is therefore reported as failed whether or not the
     * reversal worked. Exceptions are logged, and the reversal and printing flags are restored in
     * the finally block.
     */
    protected void reverseAuthorisation()
    {
        try
        {
            //******************************************************************************
            // Signal we're in a reversal and start counting the authorisation time.
            //******************************************************************************

            boolean result = false;

            setPerformingReversal(true);

            displayMessage("TXT_REVERSING", false);

            // The reversal runs under a new transaction number, taken before any reversal message
            // is built.
            incrementTransactionNumber();

            // Receipt printing stays disabled for the whole reversal and is re-enabled in the
            // finally block.
            setReceiptPrintingEnabled(false);
            // The deadline is restarted with the full period, however much time the original
            // payment used.
            authTimer.start(transactionTimeoutPeriodSeconds);

            boolean stageOK = false;
            // As in doWork, action 16 chooses the eGift reversal and every other action the
            // payment reversal.
            if (epsRequest.getAction() == 16)
            {
                stageOK = doStageSubmitEGiftReversal(authTimer.getMillisecondsRemaining());
            }
            else
            {
                stageOK = doStageSubmitPaymentReversal(authTimer.getMillisecondsRemaining());
            }

            // A failed reversal submit shows its error and skips the process stage, but the result
            // is still cleared and finalise still runs.
            if (!stageOK)
            {
                // Payment info was unable to be submitted.
                displayAcknowledgedMessage(getErrorText());
            }
            else
            {
                // The reversal counts as successful only if the process stage succeeded and the
                // handler set the EPS result successful; during a reversal, the handler also
                // accepts a validated response as successful.
                result = doStageProcessTransaction(authTimer.getMillisecondsRemaining()) && getEPSResult().isSuccessful();
            }

            // Report the result of the reversal to the operator.
            EPSResult epsResult = getEPSResult();

            // Set after the process stage, which writes the reversal's own outcome into the
            // result, so the caller sees the payment as not successful.
            epsResult.setSuccessful(false);
            epsResult.setAuthorisationCode("");

            doStageFinalise();

            // The operator is told the outcome of the reversal, not of the original payment.
            displayAcknowledgedMessage(result ? "TXT_REVERSAL_SUCCESSFUL" : "TXT_REVERSAL_FAILED");
        }
        catch (Exception ex)
        {
            epsLogger.error(TASK_DEBUG_PREFIX + "reverseAuthorisation: Exception ", ex);
        }
        finally
        {
            //*********************************
            // Reset any/all of the variables.
            //*********************************

            setPerformingReversal(false);
            setReceiptPrintingEnabled(true);
        }
    }

    /**
     *  Prints the receipt straight away when a signature is required, otherwise buffers it
     *  till the end of the transaction.
     *
     * @param printRequest IPOSPrintReceiptRequest
     * @return success
     */
    @Override
    protected boolean printReceipt(IPOSPrintReceiptRequest printRequest)
    {
        if (printRequest.isSignatureRequired())
        {
            // we print externally - signature auth is requested before external printing is prompted
            return printFilteredReceipt(printRequest);
        }
        else
        {
            // print deferred till end of transaction
            epsLogger.info("buffering print text till end of transaction");
            // Buffered receipts are reported as handled at once. After finalise, doWork decides
            // whether each one prints, is embedded in the result or is suppressed.
            printBuffer.add(printRequest);
            return true;
        }
    }

    /**
     * Answers an update-payment request from the service. A supplied PAN first replaces the
     * result's card. Then one case applies, checked in order: cashback, total amount, cardholder
     * validation, or an unrecognised request that gets an empty response. The listener is told the
     * response is being sent before it is initialised and sent on the main connection.
     */
    @Override
    protected void onUpdatePayment(IUpdatePayment updatePaymentRequest, ITaskEventListener taskEventListener)
    {
        super.onUpdatePayment(updatePaymentRequest, taskEventListener);

        IPOSMessage posResponse = null;

        // The acquirer ID is stored as the card name here, without card type lookup.
        if (updatePaymentRequest.getPAN() != null)
        {
            getEPSResult().setCard(new EPSCard());
            getEPSResult().getCard().setPan(updatePaymentRequest.getPAN());
            getEPSResult().getCard().setName(updatePaymentRequest.getAcquirerID());
        }

        // Was this a totalAmount or requestedCashback request?
        if (updatePaymentRequest.cashbackIsRequired())
        {
            //*************************************************
            // UpdatePayment indicates a requestedCashback request.
            //*************************************************

            // Execute the request.
            DeviceRequest cashbackDeviceRequest = new DeviceRequest(6);

            cashbackDeviceRequest.setText("TXT_CASHBACK_REQUIRED");
            // awaitingDeviceAccessResponse stays raised for the whole cashback branch, so an abort
            // meanwhile takes abort()'s device-request path.
            cashbackDeviceRequest.setTimeout(0);

            awaitingDeviceAccessResponse.set(true);
            DeviceResponse deviceResponse = getEPSHost().deviceAccess(cashbackDeviceRequest);

            // Construct the update payment response.
            IUpdatePaymentResponse updatePaymentResponse = (IUpdatePaymentResponse)POSRequestFactory.newInstance(IPOSMessage.UPDATE_PAYMENT_RESPONSE);

            // Both required flags are set on the update response even when no cashback or amount
            // ends up filled in.
            updatePaymentResponse.setCashbackIsRequired(true);
            updatePaymentResponse.setTotalAmountIsRequired(true);

            // Update the total amount.
            BigDecimal baseAmount = epsRequest.getValue();

            // An abort already flagged replaces the response with a cancel-transaction message.
            if (abortRequest.get())
            {
                // Cancelled by abort flag.
                posResponse = POSRequestFactory.newInstance(IPOSMessage.CANCEL_TRANSACTION);
            }
            else
            if ((deviceResponse == null) || !deviceResponse.isSuccessful() || StringFunction.nullOrEmpty(deviceResponse.getOperatorInput()))
            {
                epsLogger.error(TASK_DEBUG_PREFIX + "onUpdatePayment: No cashback amount supplied. Continuing transaction.");

                posResponse = updatePaymentResponse;
            }
            else
            {
                // The operator's text is converted using the configured monetary decimal places; a
                // zero amount is treated like no entry.
                BigDecimal cashbackAmount = MathsFunction.currencyUnitTextToBigDecimal(deviceResponse.getOperatorInput(), EFTLink.getMonetaryDP());

                if (cashbackAmount.signum() == 0)
                {
                    epsLogger.error(TASK_DEBUG_PREFIX + "onUpdatePayment: No cashback amount supplied. Continuing transaction.");

                    posResponse = updatePaymentResponse;
                }
                else
                {
                    updatePaymentResponse.setCashbackAmount(cashbackAmount);

                    if (promptForCashbackCharge)
                    {
                        // Execute the request.
                        DeviceRequest cashbackChargeDeviceRequest = new DeviceRequest(6);

                        cashbackChargeDeviceRequest.setText("TXT_CASH_BACK_CHARGE");
                        cashbackChargeDeviceRequest.setTimeout(0);

                        deviceResponse = getEPSHost().deviceAccess(cashbackChargeDeviceRequest);

                        // Checked again after the charge prompt, so an abort raised while that
                        // prompt was shown cancels instead of answering.
                        if (abortRequest.get())
                        {
                            // Cancelled by abort flag.
                            posResponse = POSRequestFactory.newInstance(IPOSMessage.CANCEL_TRANSACTION);
                        }
                        else
                        {
                            if (deviceResponse != null && deviceResponse.isSuccessful() && StringFunction.nonZeroLength(deviceResponse.getOperatorInput()))
                            {
                                cashbackSurchargeValue = MathsFunction.currencyUnitTextToBigDecimal(deviceResponse.getOperatorInput().trim(), EFTLink.getMonetaryDP());
                                // The total becomes the request value plus the charge; for
                                // example, 20.00 with a 1.50 charge gives 21.50. The charge is
                                // kept for reporting as a surcharge. If no charge is entered, the
                                // total is left unset.
                                updatePaymentResponse.setTotalAmount(baseAmount.add(cashbackSurchargeValue));
                            }
                            posResponse = updatePaymentResponse;
                        }
                    }
                    else
                    {
                        posResponse = updatePaymentResponse;
                    }
                }
            }

            // Lowered only after the whole cashback exchange, including the optional charge
            // prompt.
            awaitingDeviceAccessResponse.set(false);
        }
        else
        if (updatePaymentRequest.totalAmountIsRequired())
        {
            //*************************************************
            // UpdatePayment indicates a totalAmount request.
            //*************************************************

            if (updatePaymentRequest.getPAN() != null)
            {
                // Construct the update payment response.
                IUpdatePaymentResponse updatePaymentResponse = (IUpdatePaymentResponse)POSRequestFactory.newInstance(IPOSMessage.UPDATE_PAYMENT_RESPONSE);

                // A card was read, so the response offers the request value as the total. The host
                // then receives a CardInserted event, whose response may change or withdraw that
                // total.
                updatePaymentResponse.setTotalAmountIsRequired(true);
                updatePaymentResponse.setTotalAmount(epsRequest.getValue());
                posResponse = updatePaymentResponse;

                // Notify the host that the card has been inserted.
                awaitingDeviceAccessResponse.set(true);

                // The event carries a new card built from the PAN, separate from the card placed
                // on the result at the start of this method.
                DeviceEvent cardInserted = new DeviceEvent("CardInserted");
                EPSCard epsCard = new EPSCard(updatePaymentRequest.getPAN());
                String tmp = updatePaymentRequest.getAcquirerID();
                // The card type comes from the lookup only when the acquirer ID is non-empty and
                // the lookup is present and enabled; otherwise the acquirer ID becomes the card
                // name.
                if (StringFunction.nonZeroLength(tmp) && (cardTypeLookup != null) && cardTypeLookup.cardTypeLookupEnabled())
                {
                    epsCard.setType(cardTypeLookup.getCardTypeFromAcquirerID(tmp));
                }
                else
                {
                    epsCard.setName(tmp);
                }
                cardInserted.setCard(epsCard);

                // Wait for a response to the card inserted event.
                DeviceResponse cardInsertedResponse = getEPSHost().deviceEvent(cardInserted);

                awaitingDeviceAccessResponse.set(false);

                // Did the request succeed?
                if (!cardInsertedResponse.isSuccessful() || abortRequest.get())
                {
                    // Failure. The operator has likely cancelled.
                    epsLogger.error("CardInserted event failed - aborting");

                    // When the host refuses or an abort is flagged, the total and its required
                    // flag are withdrawn from the response.
                    updatePaymentResponse.setTotalAmount(null);
                    updatePaymentResponse.setTotalAmountIsRequired(false);
                }
                else
                {
                    // Success. Has the host modified the transaction amount?
                    if (cardInsertedResponse.getModifiedRequest() != null)
                    {
                        // Only the value of the host's modified request is used.
                        BigDecimal modifiedValue = cardInsertedResponse.getModifiedRequest().getValue();

                        // A modified value that is not set, or equal to the original, leaves the
                        // total as the request value. Otherwise the difference is recorded: a
                        // request of 10.00 modified to 12.00 records a 2.00 surcharge, and one
                        // modified to 8.50 records a 1.50 discount.
                        if ((modifiedValue != EPSRequest.NOT_SET) && (modifiedValue.compareTo(epsRequest.getValue()) != 0))
                        {
                            // Ok, we must execute a transaction for the modified amount.
                            updatePaymentResponse.setTotalAmount(modifiedValue);
                            if (modifiedValue.compareTo(epsRequest.getValue()) > 0)
                            {
                                epsLogger.info("POS has applied a surcharge");
                                getEPSResult().setSurcharge(modifiedValue.subtract(epsRequest.getValue()));
                            }
                            else
                            {
                                epsLogger.info("POS has applied a discount");
                                getEPSResult().setDiscount(epsRequest.getValue().subtract(modifiedValue));
                            }
                        }
                    }
                }

            }
            else
            {
                // No PAN supplied.
                IUpdatePaymentResponse updatePaymentResponse = (IUpdatePaymentResponse)POSRequestFactory.newInstance(IPOSMessage.UPDATE_PAYMENT_RESPONSE);

                // Without a PAN, the response only marks the total as required and carries no
                // amount.
                updatePaymentResponse.setTotalAmountIsRequired(true);
                posResponse = updatePaymentResponse;
            }
        }
        else
        if (updatePaymentRequest.cardholderValidationIsRequired())
        {
            // Construct the update payment response.
            IUpdatePaymentResponse updatePaymentResponse = (IUpdatePaymentResponse)POSRequestFactory.newInstance(IPOSMessage.UPDATE_PAYMENT_RESPONSE);

            // Address and post code are requested whenever the service marks them mandatory or
            // optional; no values are supplied here.
            if (updatePaymentRequest.addressIsMandatory() || updatePaymentRequest.addressIsOptional())
            {
                updatePaymentResponse.setAddressIsRequired(true);
            }

            if (updatePaymentRequest.postCodeIsMandatory() || updatePaymentRequest.postCodeIsOptional())
            {
                updatePaymentResponse.setPostCodeIsRequired(true);
            }

            posResponse = updatePaymentResponse;
        }
        else
        {
            epsLogger.error(TASK_DEBUG_PREFIX + "onUpdatePayment: Unrecognised UpdatePayment action. Sending response without required info.");

            posResponse = POSRequestFactory.newInstance(IPOSMessage.UPDATE_PAYMENT_RESPONSE);
        }

        // Notify the listener that the interaction response is being sent.
        if (taskEventListener != null)
        {
            // Called before the send, so a handler that suspended its timer for this request
            // resumes it even if the send then fails.
            taskEventListener.onInteractionResponseSent(ISolveMessage.UPDATE_PAYMENT_REQUEST);
        }

        // Has a response been produced? If yes, send it.
        if (posResponse != null)
        {
            initialisePOSMessage(posResponse);

            if (!doSendMessage(posResponse.toBytes()))
            {
                epsLogger.error(TASK_DEBUG_PREFIX + "onUpdatePayment: Failed to send 'updatePaymentResponse/cancelTransaction' response'.");
            }
        }
    }

    /**
     * Prepends a held DCC status prompt to this display request once, then passes the request to
     * the base handling.
     */
    @Override
    protected void onDisplayRequest(IPOSDisplayRequest displayRequest, ITaskEventListener taskEventListener)
    {
        if (bufferedTransientDisplayMessage != null)
        {
            // append buffered transient message to following prompt
            // (transient message could be attached to device request, but the eg S10
            // "doubles" the first line in its display)
            displayRequest.setPromptText(bufferedTransientDisplayMessage + "\n" + displayRequest.getPromptText());
            bufferedTransientDisplayMessage = null;
        }

        // treat request as normal status request:
        super.onDisplayRequest(displayRequest, taskEventListener);
    }

    /**
     * Tracks DCC status events. confirm_dcc parses the offered amount, currency and rate into
     * dccTender. success_dcc reports that tender as accepted, and success_local reports it as
     * declined with a zero value. Both success events hold their prompt for the next display
     * request. Status messages of other categories are only logged, and the base status handling
     * is not called.
     */
    @Override
    protected void onDisplayStatus(IPOSDisplayRequest displayRequest, ITaskEventListener taskEventListener)
    {
        // extract dcc details from category:dcc status messages:
        if ("dcc".equals(displayRequest.getCategory()))
        {
            // this is a dcc event: can be one of 3 values:
            if ("confirm_dcc".equals(displayRequest.getEvent()))
            {
                //solveConnect displays dcc details: extract them for later reporting:
                try
                {
                    String[] additionalLines = displayRequest.getAdditionalLines();
                    String dccCurrency = null;
                    BigDecimal dccAmount = null;
                    BigDecimal dccExchangeRate = null;
                    BigDecimal dccMarginPercent = null;
                    // Any tender from an earlier confirm is dropped first, so a parse failure
                    // leaves none.
                    dccTender = null;

                    for (int i = 0; i < additionalLines.length; i++)
                    {
                        // Each trimmed line is split on single spaces and matched by prefix. For a
                        // line DCC Amount 12.34 EUR, the last word is the currency and the one
                        // before it the amount. An exchange rate line takes its last word. A
                        // margin line ending in 3.50% drops the last character and parses 3.50.
                        String line = additionalLines[i].trim();
                        String[] args = line.split(" ");
                        // The amount keyword is tested first, so a line matching more than one
                        // keyword is treated as the amount line.
                        if (line.startsWith(dccAmountKeyword))
                        {
                            // amount line ends with '<amount> <currency>'
                            dccCurrency = args[args.length - 1];
                            // A line with too few words or a non-numeric value throws, and the
                            // catch below logs it.
                            dccAmount = new BigDecimal(args[args.length - 2]);
                        }
                        else if (line.startsWith(dccExchangeRateKeyword))
                        {
                            // exchange rate in last position
                            dccExchangeRate = new BigDecimal(args[args.length - 1]);
                        }
                        else if (line.startsWith(dccMarginKeyword))
                        {
                            // expect 'xx.xx%' in last position
                            String arg = args[args.length - 1];
                            arg = arg.substring(0,arg.length()-1);
                            dccMarginPercent = new BigDecimal(arg);
                        }
                    }

                    if (dccAmount != null)
                    {
                        // A tender is made only when an amount line was found; the currency and
                        // rate may still be null.
                        dccTender = new EPSTender("DCC", new BigDecimal(0), dccCurrency, dccExchangeRate);

                        dccTender.setValue(dccAmount, 1);

                        epsLogger.info("DCC extracted: "+dccTender);
                        // margin is not included in the dcc tender
                    }
                }
                catch (Exception e)
                {
                    epsLogger.error("Invalid DCC values", e);
                }
            }
            else if ("success_dcc".equals(displayRequest.getEvent()))
            {
                // report the stored dcc tender as accepted
                if (dccTender != null)
                {
                    epsLogger.info("DCC accepted: "+dccTender);
                    dccTender.setId("DCC Accepted");
                    // The accepted tender is the same object confirm_dcc built, renamed before it
                    // is placed on the result.
                    getEPSResult().setDCCTender(dccTender);
                }
                else
                {
                    epsLogger.error("success_dcc event, but no stored DCC tender");
                }
                //transient message to be given precedence over following listener:
                bufferedTransientDisplayMessage = displayRequest.getPromptText();
            }
            else if ("success_local".equals(displayRequest.getEvent()))
            {
                //the dcc object is captured and zeroed
                if (dccTender != null)
                {
                    epsLogger.info("DCC declined");
                    dccTender.setId("DCC Declined");
                    // A declined offer is still placed on the result, with its value set to zero.
                    dccTender.setValue(BigDecimal.ZERO);
                    getEPSResult().setDCCTender(dccTender);
                }
                else
                {
                    epsLogger.error("success_local event, but no stored DCC tender");
                }
                //transient message to be given precedence over following listener:
                bufferedTransientDisplayMessage = displayRequest.getPromptText();
            }
            else
            {
                // Any other DCC event changes nothing.
                epsLogger.warn("unrecognised dcc event");
            }
        }
        else
        {
            //ignore other status messages
            epsLogger.debug("no action defined for category <" + displayRequest.getCategory()+ ">");
        }
    }

    /**
     * Answers a POS decision request from the service: a signature check, a manual authorisation,
     * or anything else, which is answered with a cancel. The listener is told before the chosen
     * response is sent on the main connection.
     */
    @Override
    protected void onPosDecision(IPOSDecisionRequest posDecisionRequest, ITaskEventListener taskEventListener)
    {
        super.onPosDecision(posDecisionRequest, taskEventListener);

        IPOSMessage posResponse = null;

        DeviceRequest deviceRequest = null;
        DeviceResponse deviceResponse = null;

        // Was this a signature or manual authorisation request?
        if (posDecisionRequest.signatureAuthRequired())
        {
            //*****************************************************
            // POSDecision indicates a signatureAuthorisation request.
            //*****************************************************

            if (signatureCheckReprintOptionEnabled)
            {
                boolean done = false;

                // Execute the request.
                deviceRequest = new DeviceRequest(4);

                deviceRequest.setText("TXT_REQUEST_SIGNATURE_VERIFICATION");
                deviceRequest.setLabels(new String[] { "TXT_ACCEPT", "TXT_DECLINE", "TXT_REPRINT_SIGNATURE_VOUCHER" });

                // The three-button prompt repeats until the operator accepts or declines. Input 3
                // reprints the merchant receipt and asks again, input 1 completes the transaction,
                // and any other number cancels it. An abort, a failed request or empty input
                // cancels at once.
                while (!done)
                {
                    // Flag the outstanding device request so that an abort can clear it.
                    awaitingDeviceAccessResponse.set(true);
                    deviceResponse = getEPSHost().deviceAccess(deviceRequest);
                    awaitingDeviceAccessResponse.set(false);

                    if (abortRequest.get() || (deviceResponse == null) || !deviceResponse.isSuccessful() || !StringFunction.nonZeroLength(deviceResponse.getOperatorInput()))
                    {
                        // Aborted or no input: cancel the transaction.
                        posResponse = POSRequestFactory.newInstance(IPOSMessage.CANCEL_TRANSACTION);
                        done = true;
                    }
                    else
                    if (deviceResponse.getOperatorInputInt() == 3)
                    {
                        // Reprint the signature voucher.
                        reprintReceipt(IPOSPrintReceiptRequest.TYPE_MERCHANT);
                    }
                    else
                    {
                        // Complete or cancel the transaction.
                        posResponse = POSRequestFactory.newInstance(deviceResponse.getOperatorInputInt() == 1 ? IPOSMessage.COMPLETE_TRANSACTION : IPOSMessage.CANCEL_TRANSACTION);
                        done = true;
                    }
                }
            }
            else
            {
                // Execute the request.
                deviceRequest = new DeviceRequest(3);

                deviceRequest.setText("TXT_REQUEST_SIGNATURE_VERIFICATION");
                deviceRequest.setLabels(new String[] { "TXT_ACCEPT", "TXT_DECLINE" });

                // Flag the outstanding device request so that an abort can clear it.
                awaitingDeviceAccessResponse.set(true);
                deviceResponse = getEPSHost().deviceAccess(deviceRequest);
                awaitingDeviceAccessResponse.set(false);

                // With two buttons the boolean input decides: true completes the transaction and
                // false cancels it.
                if (abortRequest.get() || (deviceResponse == null) || !deviceResponse.isSuccessful() || !StringFunction.nonZeroLength(deviceResponse.getOperatorInput()))
                {
                    // Aborted or no input: cancel the transaction.
                    posResponse = POSRequestFactory.newInstance(IPOSMessage.CANCEL_TRANSACTION);
                }
                else
                {
                    // Complete or cancel the transaction.
                    posResponse = POSRequestFactory.newInstance(deviceResponse.getOperatorInputBoolean() ? IPOSMessage.COMPLETE_TRANSACTION : IPOSMessage.CANCEL_TRANSACTION);
                }
            }
        }
        else
        if (posDecisionRequest.manualAuthRequired())
        {
            //*****************************************************
            // POSDecision indicates a manualAuthorisation request.
            //*****************************************************

            // Execute the request.
            deviceRequest = new DeviceRequest(5);

            deviceRequest.setText(posDecisionRequest.getPromptText());
            // The prompt text comes from the service, and the configured minimum length is passed
            // with it.
            deviceRequest.setMinLength(manualAuthMinLength);

            // Flag the outstanding device request so that an abort can clear it.
            awaitingDeviceAccessResponse.set(true);
            deviceResponse = getEPSHost().deviceAccess(deviceRequest);
            awaitingDeviceAccessResponse.set(false);

            // A null response gives an empty code, which leads to a cancel below. A code that is
            // present is trimmed before it is sent.
            String enteredAuthCode = deviceResponse != null ? deviceResponse.getOperatorInput() : "";

            if (abortRequest.get() || (deviceResponse == null) || !deviceResponse.isSuccessful() || !StringFunction.nonZeroLength(enteredAuthCode))
            {
                // Aborted or no auth code entered: cancel the transaction.
                posResponse = POSRequestFactory.newInstance(IPOSMessage.CANCEL_TRANSACTION);
            }
            else
            {
                // Send the manually obtained auth code.
                posResponse = POSRequestFactory.newInstance(IPOSMessage.MANUAL_AUTH_OBTAINED_RESPONSE);
                ((IManualAuthObtainedResponse)posResponse).setAuthCode(enteredAuthCode.trim());
            }
        }
        else
        {
            //*************************************************
            // POSDecision indicates an unrecognised decision.
            //*************************************************

            posResponse = POSRequestFactory.newInstance(IPOSMessage.CANCEL_TRANSACTION);
        }

        //
        // Notify the listener that the interaction response is being sent.
        //

        if (taskEventListener != null)
        {
            // Same order as in onUpdatePayment: the listener is told first, then the response goes
            // out on the main connection.
            taskEventListener.onInteractionResponseSent(ISolveMessage.POS_DECISION_REQUEST);
        }

        //
        // Has a response been produced? If yes, send it.
        //

        if (posResponse != null)
        {
            initialisePOSMessage(posResponse);

            if (!doSendMessage(posResponse.toBytes()))
            {
                epsLogger.error("InteractionThread.run: Failed to send 'completeTransaction/cancelTransaction' response'.");
            }
        }
    }

    /**
     * Reduces a token to its shape: each digit becomes 0, each letter A, and other characters are
     * kept, so AB12-3 becomes AA00-0. A null token gives null, which the callers treat as no
     * format.
     */
    private String tokenFormat(String token)
    {
        if (token == null ) return null;
        String format = "";
        for (int i = 0; i < token.length(); ++i)
        {
            if (Character.isDigit(token.charAt(i)))
            {
                format += "0";
            }
            else if (Character.isLetter(token.charAt(i)))
            {
                format += "A";
            }
            else
            {
                format += token.charAt(i);
            }
        }
        return format;
    }

    /*******************************/
    /** Task socket event handler **/
    /*******************************/

    protected abstract class CardTenderSolveMessageHandler extends TaskEventListener implements ICardTenderSolveMessageHandler
    {
        /**
         * Lets a handler ignore messages once it has processed its stage's final response. reset
         * turns it back on when openConnection installs the handler for a new stage.
         */
        protected boolean dataReceivedEventEnabled = true;

        @Override
        public void reset()
        {
            enableDataReceivedEvent();
        }

        @Override
        public void disableDataReceivedEvent()
        {
            dataReceivedEventEnabled = false;
        }

        @Override
        public void enableDataReceivedEvent()
        {
            dataReceivedEventEnabled = true;
        }

        @Override
        public boolean isDataReceivedEventEnabled()
        {
            return dataReceivedEventEnabled;
        }

        @Override
        public abstract void onEventResponseReceived(ISolveMessage responseMessage);


        /**
         * A connection error records its text, raises errorOccurred and signals the stage wait.
         * The wait therefore ends as signalled, while the stage flag keeps the false value set
         * before the send.
         */
        @Override
        public void onEventError(int errorType, String errorMessage)
        {
            setErrorText(errorMessage != null ? printableString(errorMessage) : "");
            epsLogger.error(TASK_DEBUG_PREFIX + "CardTenderSolveMessageHandler.onEventDataReceived: Error encountered. " + getErrorText() + ".");
            setErrorOccurred(true);
            stageResponseReceivedSignal.signal();
        }

        @Override
        public void onStatus(int statusType)
        {
            switch(statusType)
            {
            // Only a connection-closed status is acted on; it releases closeConnection's wait.
            case ITaskEventListener.STATUS_CONNECTION_CLOSED: // connection closed
                connectionClosedSignal.signal();
                break;

            default:
                epsLogger.error(TASK_DEBUG_PREFIX + "CardTenderTask.CardTenderSolveMessageHandler.onStatus: Unhandled status '" + statusAsText(statusType) + "'.");
                break;
            }

        }
    }

    /**
     * Handles the line-items stage. An ERROR message records its text and an audit entry but does
     * not signal, so the stage waits until its timeout. The line-items response sets the stage
     * flag and ends the wait.
     */
    protected class SubmitLineItemsHandler  extends CardTenderSolveMessageHandler
    {
        @Override
        public void onEventResponseReceived(ISolveMessage responseMessage)
        {
            if (isDataReceivedEventEnabled())
            {
                switch(responseMessage.getMessageType())
                {
                //********************
                // Received an Error.
                //********************

                case ISolveMessage.ERROR:

                    {
                        try
                        {
                            IErrorResponse errorMessage = (IErrorResponse)responseMessage;

                            setErrorText(errorMessage.getErrorText() != null ? printableString(errorMessage.getErrorText()) : "");
                        }
                        catch (Exception ex)
                        {
                            epsLogger.error(TASK_DEBUG_PREFIX + "SubmitPaymentHandler.onEventResponseReceived: ISolveMessage.ERROR. Exception ", ex);
                        }
                        finally
                        {
                            // Signal failure.
                            AuditLogger.writeAuditLog(6, getTransactionNumber(), (IErrorResponse)responseMessage, "SubmitLineItems");
                        }
                    }
                    break;

                //*****************************************************
                // Got the SubmitLineItemsResponse - get the status and
                // signal that response has been received.
                //*****************************************************

                case ISolveMessage.SUBMIT_ITEM_LINE_DETAILS_RESPONSE:
                    {
                        // Just need to get success result.
                        setStageCompletedSuccessfully(((ISubmittalResponse)responseMessage).getSuccessResult());

                    }

                    // We've received the response. Signal this.
                    signalTaskConnectorResponseReceived();

                    stageResponseReceivedSignal.signal();
                    break;

                //******************************
                // Unknown message type.
                //******************************

                default:
                    {
                        epsLogger.error(TASK_DEBUG_PREFIX + "SubmitLineItemsHandler.onEventResponseReceived: Received unexpected message type "+ responseMessage.getMessageTypeText());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Serves the payment, eGift and both reversal submit stages, and processes messages even when
     * data events are disabled. Payment and eGift responses set the stage flag and end the wait,
     * and an ERROR records text without ending it. Update-payment and POS-decision requests
     * suspend the wait timer until onInteractionResponseSent resumes it.
     */
    protected class SubmitPaymentHandler  extends CardTenderSolveMessageHandler
    {
        @Override
        public void onEventResponseReceived(ISolveMessage responseMessage)
        {
            switch(responseMessage.getMessageType())
            {
            //********************
            // Received an Error.
            //********************

            case ISolveMessage.ERROR:
                {
                    try
                    {
                        IErrorResponse errorMessage = (IErrorResponse)responseMessage;

                        setErrorText(errorMessage.getErrorText() != null ? printableString(errorMessage.getErrorText()) : "");
                    }
                    catch (Exception ex)
                    {
                        epsLogger.error(TASK_DEBUG_PREFIX + "SubmitPaymentHandler.onEventResponseReceived: ISolveMessage.ERROR. Exception ", ex);
                    }
                    finally
                    {
                        // Signal failure.
                        AuditLogger.writeAuditLog(6, getTransactionNumber(), (IErrorResponse)responseMessage, "SubmitPayment");
                    }
                }
                break;

            //***********************************************
            // Got the Submit Payment Response - get the status
            // and signal that response has been received.
            //***********************************************

            case ISolveMessage.SUBMIT_PAYMENT_RESPONSE:
                {
                    // Just need to get success result.
                    setStageCompletedSuccessfully(((ISubmittalResponse)responseMessage).getSuccessResult());
                }

                // We've received the response. Signal this.
                signalTaskConnectorResponseReceived();

                stageResponseReceivedSignal.signal();
                break;

            //*****************************************************
            // Got the ValidatePaymentInfoResponse - get the status and
            // signal that response has been received.
            //*****************************************************

            case ISolveMessage.SUBMIT_EGIFT_RESPONSE:
                // Just need to get success result.
                setStageCompletedSuccessfully(((ISubmittalResponse)responseMessage).getSuccessResult());

                // We've received the response. Signal this.
                signalTaskConnectorResponseReceived();

                stageResponseReceivedSignal.signal();
                break;

            //*****************************************************
            // Got the UpdatePayment message. Suspend our
            // timer, then let the task progress.
            //*****************************************************

            case ISolveMessage.UPDATE_PAYMENT_REQUEST:

                // Suspended only while the timer is enabled, so a disabled timer is left alone.
                if (waitForResponseTimeoutEnabled())
                {
                    epsLogger.info("suspending transaction timer for interactive request");

                    // Suspend the wait timer.
                    suspendWaitForResponseTimeout();
                }
                break;

                //*****************************************************
                // Got the POSDecision message. Suspend our
                // timer, then let the task progress.
                //*****************************************************

            case ISolveMessage.POS_DECISION_REQUEST:

                if (waitForResponseTimeoutEnabled())
                {
                    epsLogger.info("suspending transaction timer for interactive request");

                    // Suspend the wait timer.
                    suspendWaitForResponseTimeout();
                }
                break;

                //******************************
                // Unknown message type.
                //******************************

            default:
                {
                    epsLogger.error(TASK_DEBUG_PREFIX + "SubmitPaymentHandler.onEventResponseReceived: Received unexpected message type "+ responseMessage.getMessageTypeText());
                }
                break;
            }
        }

        /**
         * Called by onUpdatePayment and onPosDecision just before their reply is sent; it resumes
         * the timer only if the timer is still enabled.
         */
        @Override
        public void onInteractionResponseSent(final int interactionMessageType)
        {
            switch(interactionMessageType)
            {
            //*****************************************************
            // We've now sent the UpdatePaymentResponse message.
            // Resume the timer.
            //*****************************************************

            case ISolveMessage.UPDATE_PAYMENT_REQUEST:

                if (waitForResponseTimeoutEnabled())
                {
                    resumeWaitForResponseTimeout();
                }
                break;

                //*****************************************************
                // We've now sent the POSDecisionResponse message.
                // Resume the timer.
                //*****************************************************

            case ISolveMessage.POS_DECISION_REQUEST:
                if (waitForResponseTimeoutEnabled())
                {
                    resumeWaitForResponseTimeout();
                }
                break;

                //*****************************************************
                // Other message types - do nothing.
                //*****************************************************

            default:
                // Do nothing.
                break;
            }
        }
    }

    /**
     * Handles the process-transaction stage. Update-payment and POS-decision requests suspend the
     * timer until the reply is sent. A print request disables the timer and marks a response
     * pending. The final response fills the EPS result and card, chooses the audit entry and
     * operator message, sets the stage flag and ends the wait; later messages are then ignored.
     */
    protected class ProcessTransactionHandler extends CardTenderSolveMessageHandler
    {
        @Override
        public void onInteractionRequestReceived(final int interactionMessageType)
        {
            switch(interactionMessageType)
            {
            //***************************************************************
            // Got the PrintReceipt message. Disable our timer,
            // then let the task progress.
            //***************************************************************

            case ISolveMessage.POS_PRINT_RECEIPT_REQUEST:
                // After a print request the wait runs without a timeout. abort() checks
                // solveConnectResponsePending first, so it refuses cancellation from here on.
                if (waitForResponseTimeoutEnabled())
                {
                    epsLogger.info("print request received, point of no return - disabling transaction timer");

                    // Disable the wait timer.
                    disableWaitForResponseTimeout();
                }

                // From here, a Solve Connect response is pending and the transaction can no longer be cancelled.
                solveConnectResponsePending.set(true);
                break;

                //*****************************************************
                // Got the UpdatePayment message. Suspend our
                // timer, then let the task progress.
                //*****************************************************

            case ISolveMessage.UPDATE_PAYMENT_REQUEST:

                if (waitForResponseTimeoutEnabled())
                {
                    epsLogger.info("suspending transaction timer for interactive request");

                    // Suspend the wait timer.
                    suspendWaitForResponseTimeout();
                }
                break;

            //*****************************************************
            // Got the POSDecision message. Suspend our
            // timer, then let the task progress.
            //*****************************************************

            case ISolveMessage.POS_DECISION_REQUEST:

                if (waitForResponseTimeoutEnabled())
                {
                    epsLogger.info("suspending transaction timer for interactive request");

                    // Suspend the wait timer.
                    suspendWaitForResponseTimeout();
                }
                break;

            //*****************************************************
            // Other message types - do nothing.
            //*****************************************************

            default:
                // Do nothing.
                break;
            }
        }

        @Override
        public void onInteractionResponseSent(final int interactionMessageType)
        {
            switch(interactionMessageType)
            {
            //*****************************************************
            // We've now sent the UpdatePaymentResponse message.
            // Resume the timer.
            //*****************************************************

            case ISolveMessage.UPDATE_PAYMENT_REQUEST:
                if (waitForResponseTimeoutEnabled())
                {
                    resumeWaitForResponseTimeout();
                }
                break;

            //*****************************************************
            // We've now sent the POSDecisionResponse message.
            // Resume the timer.
            //*****************************************************

            case ISolveMessage.POS_DECISION_REQUEST:
                if (waitForResponseTimeoutEnabled())
                {
                    resumeWaitForResponseTimeout();
                }
                break;


            //*****************************************************
            // Other message types - do nothing.
            //*****************************************************

            default:
                // Do nothing.
                break;
            }
        }

        @Override
        public void onEventResponseReceived(ISolveMessage responseMessage)
        {
            if (isDataReceivedEventEnabled())
            {
                switch(responseMessage.getMessageType())
                {
                //********************
                // Received an Error.
                //********************

                case ISolveMessage.ERROR:

                    {
                        // As with the other stages, an ERROR records text and an audit entry but
                        // does not signal.
                        try
                        {
                            String errorMessage = ((IErrorResponse)responseMessage).getErrorText();

                            setErrorText(errorMessage != null ? printableString(errorMessage) : "");
                            epsLogger.error(TASK_DEBUG_PREFIX + "ProcessTransactionHandler.onEventDataReceived: Error encountered. " + errorMessage + ".");
                        }
                        catch (Exception ex)
                        {
                            epsLogger.error(TASK_DEBUG_PREFIX + "ProcessTransactionHandler.onEventDataReceived: ISolveMessage.ERROR. Exception ", ex);
                        }
                        finally
                        {
                            // Signal failure.
                            AuditLogger.writeAuditLog(6, getTransactionNumber(), (IErrorResponse)responseMessage, "ProcessTransaction");
                        }
                    }
                    break;

                //*****************************************************
                // Got the ProcessTransactionResponse - get the status and
                // signal that response has been received.
                //*****************************************************

                case ISolveMessage.PROCESS_TRANSACTION:

                    {
                        // Disable the message from Solve Connect.
                        disableDataReceivedEvent();

                        try
                        {
                            // Cache the response.
                            processTransactionResponse = (IProcessTransactionResponse)responseMessage;

                            // The response's error text, if any, becomes errorText and, when no
                            // operator message is set yet, the operator message.
                            String errorMessageText = processTransactionResponse.getErrorText();

                            setErrorText(errorMessageText != null ? printableString(errorMessageText) : "");

                            EPSResult epsResult = getEPSResult();

                            // Without an EPS result only an audit entry is written. The stage flag
                            // and the signal below still happen.
                            if (epsResult == null)
                            {
                                AuditLogger.writeAuditLog(6, getTransactionNumber(), processTransactionResponse, "No EPSResult.");
                            }
                            else
                            {
                                // We've got a transaction date/time.
                                if (processTransactionResponse.getTransactionDate().isEmpty() == false)
                                {
                                    // The acquirer timestamp is set only when a transaction date
                                    // is present; the time string is parsed alongside it.
                                    epsResult.setAcquirerTimestamp(convertTransactionDateTimeToAcquirerTimestamp(processTransactionResponse.getTransactionDate(),
                                                                                                                 processTransactionResponse.getTransactionTime()));
                                }

                                // Auth code, acquirer, reference and amounts are copied as
                                // received, whether or not the response is authorised.
                                epsResult.setAuthorisationCode(processTransactionResponse.getAuthCode());
                                epsResult.setAcquirer(processTransactionResponse.getAcquirerName());

                                epsResult.setAcquirerTransactionReference(processTransactionResponse.getTransactionReference());
                                // Get the response values (purchase, cashback, gratuity).
                                epsResult.setTender(processTransactionResponse.getFinalAmount());
                                epsResult.setCashback(processTransactionResponse.getCashbackAmount());
                                epsResult.setGratuity(processTransactionResponse.getGratuityAmount());

                                epsResult.setCurrency(processTransactionResponse.getTransactionCurrency());

                                // Pass out any cashback surcharge entered at the POS.
                                if (MathsFunction.isNonZero(cashbackSurchargeValue))
                                {
                                    // The charge entered during the cashback prompt is reported as
                                    // a surcharge only when it is non-zero.
                                    epsResult.setSurcharge(cashbackSurchargeValue);
                                }

                                // Update the security code result details.
                                String value = processTransactionResponse.getCardSecurityCodeResponse();
                                if ((value != null) && !value.isEmpty())
                                {
                                    epsResult.setCardSecurityCodeResponse(value);
                                }

                                // Update the card address verification response details.
                                value = processTransactionResponse.getAddressVerificationResponse();
                                if ((value != null) && !value.isEmpty())
                                {
                                    epsResult.setAddressVerificationResponse(value);
                                }

                                // Store the receipt texts (2 = customer, 1 = merchant).
                                value = processTransactionResponse.getCustomerReceiptText();
                                // Receipt texts are written to disk so the end-of-transaction
                                // check and reprintReceipt can print them again.
                                if (StringFunction.nonZeroLength(value))
                                {
                                    writeReceiptDocument2Disk(IPOSPrintReceiptRequest.TYPE_CUSTOMER, value);
                                }
                                value = processTransactionResponse.getMerchantReceiptText();
                                if (StringFunction.nonZeroLength(value))
                                {
                                    writeReceiptDocument2Disk(IPOSPrintReceiptRequest.TYPE_MERCHANT, value);
                                }

                                // Get the card information.
                                EPSCard epsCard = new EPSCard();

                                // Fallback is marked if either the request's card or the response
                                // says so.
                                if (epsRequest.getCard() != null && epsRequest.getCard().isFallback())
                                {
                                    epsCard.setFallback(true);
                                }

                                // Update the card hash (if it has been set).
                                String tmp = processTransactionResponse.getCardHash();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setHash(tmp);
                                }

                                // Allocate the PAN.
                                tmp = processTransactionResponse.getPAN();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setPan(tmp);
                                }

                                // Got an expiry date?
                                tmp = processTransactionResponse.getCardEndDate();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    // The service's end date is converted with
                                    // convertDateYYYYMMDD2MMYY, which expects 10 characters.
                                    epsCard.setExpiryMMYY(convertDateYYYYMMDD2MMYY(processTransactionResponse.getCardEndDate()));
                                }

                                // Got a start date?
                                tmp = processTransactionResponse.getCardStartDate();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setStartMMYY(convertDateYYYYMMDD2MMYY(processTransactionResponse.getCardStartDate()));
                                }

                                // Complete the card information.
                                tmp = processTransactionResponse.getCardIssueNumber();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setIssue(tmp);
                                }

                                tmp = processTransactionResponse.getTrack1();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setTrack1(tmp);
                                }

                                tmp = processTransactionResponse.getTrack2();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setTrack2(tmp);
                                }

                                tmp = processTransactionResponse.getTrack3();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setTrack3(tmp);
                                }

                                if (processTransactionResponse.getTransactionFallback())
                                {
                                    epsCard.setFallback(true);
                                }

                                tmp = processTransactionResponse.getApplicationID();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setApplicationID(tmp);
                                }

                                // Update the name of the card.
                                tmp = processTransactionResponse.getApplicationName();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setName(tmp);
                                }
                                // When card type lookup is not used, the acquirer ID is stored as
                                // the name, replacing any application name set just above.
                                tmp = processTransactionResponse.getAcquirerID();

                                // Look up the card type from the acquirer ID when enabled, otherwise use it as the name.
                                if (StringFunction.nonZeroLength(tmp) && (cardTypeLookup != null) && cardTypeLookup.cardTypeLookupEnabled())
                                {
                                    epsCard.setType(cardTypeLookup.getCardTypeFromAcquirerID(tmp));
                                }
                                else
                                {
                                    epsCard.setName(tmp);
                                }

                                // Map the transaction source to the card entry mode.
                                switch(processTransactionResponse.getTransactionSource())
                                {
                                // Keyed maps to 1, the entry mode that makes a later submit
                                // request keyed. Both contactless sources share 4, and unknown
                                // sources get 0.
                                case IMessage.TRANSACTION_SOURCE_ICC:
                                    epsCard.setEntryMode(3);
                                    break;

                                case IMessage.TRANSACTION_SOURCE_SWIPED:
                                    epsCard.setEntryMode(2);
                                    break;

                                case IMessage.TRANSACTION_SOURCE_KEYED:
                                    epsCard.setEntryMode(1);
                                    break;

                                case IMessage.TRANSACTION_SOURCE_CONTACTLESS_EMV:
                                case IMessage.TRANSACTION_SOURCE_CONTACTLESS_MSD:
                                    epsCard.setEntryMode(4);
                                    break;

                                default:
                                    epsCard.setEntryMode(0);
                                }

                                // Set the tokenised card information (if it has been set).
                                tmp = processTransactionResponse.getCardToken();
                                // Tokens are stored in the form setTokenAndOrigin reads back.
                                // Without auto origin, a local token 98765 is stored as 98765/L
                                // and a token of any other origin as 98765/C. With auto origin the
                                // raw token is stored, and if that origin has no format yet, the
                                // token's shape is adopted for later matching.
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    if ("local".equals(processTransactionResponse.getCardTokenOrigin()))
                                    {
                                        if (autoTokenOrigin)
                                        {
                                            if (localTokenFormat == null)
                                            {
                                                localTokenFormat = tokenFormat(tmp);
                                                epsLogger.info("adopting <" + localTokenFormat + "> as local token format");
                                            }
                                            epsCard.setToken(tmp);
                                        }
                                        else
                                        {
                                            tmp = tmp + "/" + "L";
                                            epsCard.setToken(tmp);
                                        }
                                    }
                                    else
                                    {
                                        if (autoTokenOrigin)
                                        {
                                            if (centralTokenFormat == null)
                                            {
                                                centralTokenFormat = tokenFormat(tmp);
                                                epsLogger.info("adopting <" + centralTokenFormat + "> as central token format");
                                            }
                                            epsCard.setToken(tmp);
                                        }
                                        else
                                        {
                                            tmp = tmp + "/" + "C";
                                            epsCard.setToken(tmp);
                                        }
                                    }
                                }

                                tmp = processTransactionResponse.getCardholder();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setCardholder(tmp);
                                }

                                tmp = processTransactionResponse.getTransactionReference();
                                if (StringFunction.nonZeroLength(tmp))
                                {
                                    epsCard.setTransactionReference(tmp);
                                }

                                // Write the card back to the result.
                                epsResult.setCard(epsCard);

                                // Are we successful?
                                epsResult.setSuccessful(processTransactionResponse.isAuthorised() || (getPerformingReversal() && processTransactionResponse.isValidated()));

                                // Update the auditing record (payment result 14: eGift result).
                                if (processTransactionResponse.getPaymentResult() == IProcessTransactionResponse.PAYMENT_RESULT_EGIFT)
                                {
                                    // Success was set just above: an authorised response, or a
                                    // validated one during a reversal. For eGift payment results,
                                    // the audit entry and message follow the eGift result.
                                    // Rejected, error and not performed are audited with code 4
                                    // and an empty operator message. Cancelled depends on whether
                                    // the authorisation timed out.
                                    switch(processTransactionResponse.getEGiftResult())
                                    {
                                    case IProcessTransactionResponse.EGIFT_RESULT_REJECTED:
                                    case IProcessTransactionResponse.EGIFT_RESULT_ERROR:
                                    case IProcessTransactionResponse.EGIFT_RESULT_NOT_PERFORMED:
                                        AuditLogger.writeAuditLog(4, getTransactionNumber(), processTransactionResponse);
                                        epsResult.setOperatorMessage("");
                                        break;

                                    case IProcessTransactionResponse.EGIFT_RESULT_CANCELLED:
                                        AuditLogger.writeAuditLog(authorisationTimedOut.get() ? 9 : 7, getTransactionNumber(), processTransactionResponse);
                                        epsResult.setOperatorMessage(authorisationTimedOut.get() ? "TXT_RESULT_CANCELLED_AFTER_TIMEOUT" : "TXT_RESULT_CANCELLED");
                                        break;

                                    default:
                                        if (getPerformingReversal())
                                        {
                                            AuditLogger.writeAuditLog(8, getTransactionNumber(), processTransactionResponse);
                                        }
                                        else
                                        if (processTransactionResponse.isAuthorised())
                                        {
                                            AuditLogger.writeAuditLog(3, getTransactionNumber(), processTransactionResponse);
                                        }
                                        break;
                                    }
                                }
                                else // Normal payment result received:
                                {
                                    // Normal payment results choose the audit code and operator
                                    // message. An empty operator message lets a later error text
                                    // become the operator message.
                                    switch(processTransactionResponse.getPaymentResult())
                                    {
                                    case IProcessTransactionResponse.PAYMENT_RESULT_DECLINED:
                                    case IProcessTransactionResponse.PAYMENT_RESULT_NOT_AUTHORISED:
                                        AuditLogger.writeAuditLog(4, getTransactionNumber(), processTransactionResponse);
                                        epsResult.setOperatorMessage("");
                                        break;

                                    case IProcessTransactionResponse.PAYMENT_RESULT_HOT_CARD_DECLINED: // hot card
                                        AuditLogger.writeAuditLog(4, getTransactionNumber(), processTransactionResponse);
                                        epsResult.setOperatorMessage("TXT_RESULT_HOT_CARD");
                                        break;

                                    case IProcessTransactionResponse.PAYMENT_RESULT_CANCELLED: // cancelled
                                        // The timeout flag turns an ordinary cancel into audit
                                        // code 9 and TXT_RESULT_CANCELLED_AFTER_TIMEOUT.
                                        AuditLogger.writeAuditLog(authorisationTimedOut.get() ? 9 : 7, getTransactionNumber(), processTransactionResponse);
                                        epsResult.setOperatorMessage(authorisationTimedOut.get() ? "TXT_RESULT_CANCELLED_AFTER_TIMEOUT" : "TXT_RESULT_CANCELLED");
                                        break;

                                    case IProcessTransactionResponse.PAYMENT_RESULT_UNABLE_TO_CANCEL: // unable to cancel
                                        AuditLogger.writeAuditLog(10, getTransactionNumber(), processTransactionResponse);
                                        epsResult.setOperatorMessage("TXT_RESULT_UNABLE_TO_CANCEL");
                                        break;

                                    case IProcessTransactionResponse.PAYMENT_RESULT_GET_MANUAL_AUTH:
                                    case IProcessTransactionResponse.PAYMENT_RESULT_GET_SIGNATURE_AUTH:
                                        AuditLogger.writeAuditLog(6, getTransactionNumber(), processTransactionResponse, processTransactionResponse.getErrorText());
                                        epsResult.setOperatorMessage("TXT_RESULT_UNEXPECTED");
                                        break;

                                    case IProcessTransactionResponse.PAYMENT_RESULT_COMMS_FAILURE: // comms failure
                                        AuditLogger.writeAuditLog(6, getTransactionNumber(), processTransactionResponse, "Comms Failure Auth Response.");
                                        epsResult.setOperatorMessage("TXT_RESULT_COMMS_FAILURE");
                                        break;

                                    // Validated is expected only during a reversal; outside one it
                                    // is audited as unexpected.
                                    case IProcessTransactionResponse.PAYMENT_RESULT_VALIDATED: // validated
                                        // Has this been as a result of a reversal?
                                        if (getPerformingReversal())
                                        {
                                            // Yes. The reversal was validated.
                                            AuditLogger.writeAuditLog(5, getTransactionNumber(), processTransactionResponse);
                                        }
                                        else
                                        {
                                            // No. The transaction was validated, but we didn't expect this.
                                            AuditLogger.writeAuditLog(6, getTransactionNumber(), processTransactionResponse, "Validated Payment Result but not performing a reversal.");
                                            epsResult.setOperatorMessage("TXT_RESULT_UNEXPECTED");
                                        }
                                        break;

                                    default:
                                        // Other results are audited as a reversal result or as
                                        // authorised. An unauthorised one outside a reversal gets
                                        // no audit entry here.
                                        if (getPerformingReversal())
                                        {
                                            AuditLogger.writeAuditLog(8, getTransactionNumber(), processTransactionResponse);
                                        }
                                        else
                                        if (processTransactionResponse.isAuthorised())
                                        {
                                            AuditLogger.writeAuditLog(3, getTransactionNumber(), processTransactionResponse);
                                        }
                                        break;
                                    }
                                }
                            }

                            // Record the stage result.
                            setStageCompletedSuccessfully(((ITransactionalResponse)responseMessage).getSuccessResult());
                        }
                        catch (Exception ex)
                        {
                            epsLogger.error(TASK_DEBUG_PREFIX + "ProcessTransactionHandler.onEventDataReceived: ISolveMessage.PROCESS_TRANSACTION. Exception ", ex);
                        }
                        finally
                        {
                            // We've received the response. Signal this.
                            signalTaskConnectorResponseReceived();

                            // Signalled in the finally block, so the stage wait ends even if
                            // mapping the response threw. In that case the stage flag keeps the
                            // false value set before the send.
                            stageResponseReceivedSignal.signal();
                        }
                    }
                    break;

                //******************************
                // Unknown message type.
                //******************************

                default:
                    {
                        epsLogger.error(TASK_DEBUG_PREFIX + "ProcessTransactionHandler.onEventDataReceived: Received unexpected message type "+ responseMessage.getMessageTypeText());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Installed on the cancellation connection. It only logs what arrives there and never signals,
     * so the stage wait after a cancellation is ended by the main connection's handler.
     */
    protected class CancelTransactionHandler  extends CardTenderSolveMessageHandler
    {
        @Override
        public void onEventResponseReceived(ISolveMessage responseMessage)
        {
            // Responses on the cancellation connection are only logged.
            epsLogger.debug(TASK_DEBUG_PREFIX + "CancelTransactionHandler.onEventResponseReceived: Received message type="+ responseMessage.getMessageTypeText());
        }

        @Override
        public void onStatus(int statusType)
        {
            // Status changes on the cancellation connection are only logged.
            epsLogger.debug(TASK_DEBUG_PREFIX + "CancelTransactionHandler.onStatus: Received status=" + statusAsText(statusType));
        }
    }

    /**
     * Handles the finalise stage. A print request disables the wait timer and marks a response
     * pending. An ERROR records text and an audit entry without signalling. The finalise response
     * sets the stage flag, turns off further data events and ends the wait.
     */
    protected class FinaliseHandler  extends CardTenderSolveMessageHandler
    {
        @Override
        public void onInteractionRequestReceived(final int interactionMessageType)
        {
            switch(interactionMessageType)
            {
            //*****************************************************
            // Got a print request. Disable our timer.
            //*****************************************************

            case ISolveMessage.POS_PRINT_RECEIPT_REQUEST:

                // Disable the wait timer.
                disableWaitForResponseTimeout();

                // From here, a Solve Connect response is pending.
                solveConnectResponsePending.set(true);
                break;

            default:
                break;
            }
        }

        @Override
        public void onEventResponseReceived(ISolveMessage responseMessage)
        {
            if (isDataReceivedEventEnabled())
            {
                switch(responseMessage.getMessageType())
                {
                //********************
                // Received an Error.
                //********************

                case ISolveMessage.ERROR:

                    {
                        IErrorResponse errorMessage = (IErrorResponse)responseMessage;
                        setErrorText(errorMessage.getErrorText() != null ? printableString(errorMessage.getErrorText()) : "");
                        AuditLogger.writeAuditLog(6, getTransactionNumber(), errorMessage, "Finalise");
                    }
                    break;

                //*****************************************************
                // Got the FinaliseResponse - get the status and
                // signal that response has been received.
                //*****************************************************

                case ISolveMessage.FINALISE_RESPONSE:

                    {
                        // Disable the message from Solve Connect.
                        disableDataReceivedEvent();

                        // Just need to get success result.
                        setStageCompletedSuccessfully(((IFinaliseResponse)responseMessage).getSuccessResult());
                    }

                    // We've received the response. Signal this.
                    signalTaskConnectorResponseReceived();

                    stageResponseReceivedSignal.signal();
                    break;

                //******************************
                // Unknown message type.
                //******************************

                default:
                    {
                        epsLogger.error(TASK_DEBUG_PREFIX + "FinaliseHandler.onEventResponseReceived: Received unexpected message type "+ responseMessage.getMessageTypeText());
                    }
                    break;
                }
            }
        }
    }

    /************************/
    /* Authorisation timer  */
    /************************/

    protected class AuthorisationTimer
    {
        /**
         * Absolute deadline in milliseconds since the epoch; 0 means no time at all.
         */
        private long endTime;

        public void start(long seconds)
        {
            // For example, start(60) at time T sets the deadline to T plus 60000 ms, and any
            // period below 1 second sets 0.
            endTime = (seconds < 1) ? 0 : System.currentTimeMillis() + (seconds * 1000);
        }

        public long getMillisecondsRemaining()
        {
            long currentTime = System.currentTimeMillis();

            // Never negative: once the deadline has passed, or when it is 0, the remaining time is
            // 0.
            return currentTime < endTime ? endTime - currentTime : 0;
        }
    }
}
