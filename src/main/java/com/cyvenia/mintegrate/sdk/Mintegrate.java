package com.cyvenia.mintegrate.sdk;

import android.app.Activity;
import android.content.Context;

import com.cyvenia.mintegrate.chipandpin.driver.dto.ContextHolder;
import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.ErrorCallback;
import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.PaymentCallback;
import com.cyvenia.mintegrate.core.ReaderUpdateCallback;
import com.cyvenia.mintegrate.core.RefundCallback;
import com.cyvenia.mintegrate.core.ResponseCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.SessionRegistry;
import com.cyvenia.mintegrate.core.dispatch.GenericRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.PrintReceiptTask;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.handlers.VtPaymentLauncher;
import com.cyvenia.mintegrate.core.handlers.TransactionDetailsLauncher;
import com.cyvenia.mintegrate.core.handlers.TransactionsLauncher;
import com.cyvenia.mintegrate.core.handlers.ReaderUpdateLauncher;
import com.cyvenia.mintegrate.core.handlers.ConfigureLauncher;
import com.cyvenia.mintegrate.core.handlers.ForgotPinLauncher;
import com.cyvenia.mintegrate.core.handlers.ReceiptLauncher;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.handlers.ReaderUpdateAction;
import com.cyvenia.mintegrate.core.handlers.ConfigureAction;
import com.cyvenia.mintegrate.core.handlers.ForgotPinAction;
import com.cyvenia.mintegrate.core.handlers.ReceiptAction;
import com.cyvenia.mintegrate.core.handlers.LogoutAction;
import com.cyvenia.mintegrate.core.handlers.ReaderDetailsAction;
import com.cyvenia.mintegrate.core.handlers.SendReceiptAction;
import com.cyvenia.mintegrate.core.handlers.LoginAction;
import com.cyvenia.mintegrate.core.handlers.PaymentAction;
import com.cyvenia.mintegrate.core.handlers.RefundAction;
import com.cyvenia.mintegrate.core.handlers.VtPaymentAction;
import com.cyvenia.mintegrate.core.handlers.VoidAction;
import com.cyvenia.mintegrate.core.handlers.TransactionDetailsAction;
import com.cyvenia.mintegrate.core.handlers.TransactionsAction;
import com.cyvenia.mintegrate.core.handlers.ReaderDetailsLauncher;
import com.cyvenia.mintegrate.core.handlers.SendReceiptLauncher;
import com.cyvenia.mintegrate.core.handlers.LoginLauncher;
import com.cyvenia.mintegrate.core.handlers.LogoutLauncher;
import com.cyvenia.mintegrate.core.handlers.PaymentLauncher;
import com.cyvenia.mintegrate.core.handlers.RefundLauncher;
import com.cyvenia.mintegrate.core.handlers.VoidLauncher;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.ConfigureRequest;
import com.cyvenia.mintegrate.core.requests.ForgotPINRequest;
import com.cyvenia.mintegrate.core.requests.GetReceiptRequest;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.requests.ReaderDetailRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.requests.SendReceiptRequest;
import com.cyvenia.mintegrate.core.requests.SubmitLoginRequest;
import com.cyvenia.mintegrate.core.requests.SubmitLogoutRequest;
import com.cyvenia.mintegrate.core.requests.SubmitPaymentRequest;
import com.cyvenia.mintegrate.core.requests.SubmitRefundRequest;
import com.cyvenia.mintegrate.core.requests.SubmitVTPaymentRequest;
import com.cyvenia.mintegrate.core.requests.SubmitVoidRequest;
import com.cyvenia.mintegrate.core.responses.GetReceiptResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;
import com.cyvenia.mintegrate.core.responses.ReaderDetailsResponse;
import com.cyvenia.mintegrate.sdk.chipandpin.PrintReceiptHandler;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.handlers.ReaderUpdateHandler;
import com.cyvenia.mintegrate.sdk.handlers.ConfigureHandler;
import com.cyvenia.mintegrate.sdk.handlers.ForgotPinHandler;
import com.cyvenia.mintegrate.sdk.handlers.GetReceiptHandler;
import com.cyvenia.mintegrate.sdk.handlers.SubmitLogoutHandler;
import com.cyvenia.mintegrate.sdk.handlers.ReaderDetailsHandler;
import com.cyvenia.mintegrate.sdk.handlers.SendReceiptHandler;
import com.cyvenia.mintegrate.sdk.handlers.SubmitLoginHandler;
import com.cyvenia.mintegrate.sdk.handlers.TippingPaymentHandler;
import com.cyvenia.mintegrate.sdk.handlers.SubmitRefundHandler;
import com.cyvenia.mintegrate.sdk.handlers.SubmitVoidHandler;
import com.cyvenia.mintegrate.sdk.handlers.TransactionDetailsHandler;
import com.cyvenia.mintegrate.sdk.handlers.TransactionsHandler;
import com.cyvenia.mintegrate.sdk.handlers.VirtualPaymentHandler;
import com.cyvenia.mintegrate.sdk.utils.CryptoHelper;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.RootDetector;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Main class for the Mintegrate SDK which allows a consumer access to the Mintegrate functionality via the full suite of request and callback
 * objects.
 */
public class Mintegrate
{
    private static final String TAG = "Mintegrate";

    /**
     * Intent action signalling that a reader registration has completed.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String READER_ACTION_REGISTER_COMPLETED = "com.mintegrate.reader.action.register.completed";

    /**
     * Intent extra key holding the result of a reader registration.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String READER_REGISTER_RESPONSE = "com.mintegrate.reader.register.response";

    /**
     * Runs once when the class is loaded, before any public method can dispatch, so every action
     * below has a handler by the time a launcher looks it up.
     */
    static
    {
        // Payments go to the tipping handler, so every card payment launched through this class
        // takes that path.
        HandlerRegistry.register(PaymentAction.class, TippingPaymentHandler.class);
        HandlerRegistry.register(RefundAction.class, SubmitRefundHandler.class);
        HandlerRegistry.register(TransactionsAction.class, TransactionsHandler.class);
        HandlerRegistry.register(TransactionDetailsAction.class, TransactionDetailsHandler.class);
        HandlerRegistry.register(ConfigureAction.class, ConfigureHandler.class);
        HandlerRegistry.register(ReaderDetailsAction.class, ReaderDetailsHandler.class);
        HandlerRegistry.register(SendReceiptAction.class, SendReceiptHandler.class);
        HandlerRegistry.register(LoginAction.class, SubmitLoginHandler.class);
        HandlerRegistry.register(ForgotPinAction.class, ForgotPinHandler.class);
        HandlerRegistry.register(LogoutAction.class, SubmitLogoutHandler.class);
        HandlerRegistry.register(ReaderUpdateAction.class, ReaderUpdateHandler.class);
        HandlerRegistry.register(VtPaymentAction.class, VirtualPaymentHandler.class);
        HandlerRegistry.register(VoidAction.class, SubmitVoidHandler.class);
        HandlerRegistry.register(ReceiptAction.class, GetReceiptHandler.class);
        HandlerRegistry.register(PrintReceiptTask.class, PrintReceiptHandler.class);
    }

    /**
     * This must be called before anything else is performed in order to ensure correct behaviour of the SDK.
     * <p>
     * It will configure the SDK's initial state with the supplied {@link Context}, and stores a default pin if none is saved yet.
     *
     * @param context {@link Context} used to initialise the information that the SDK needs to run.
     */
    public static void initialise(Context context)
    {
        // Order matters here: the context holders are filled first, because the crypto and
        // preference helpers and the pin lookup below all need them.
        LogUtil.logWithTag(TAG, "Initialize");
        SessionStore.setAppContext(context);
        // Turns mock mode off, even if this is a repeat call.
        SessionStore.setMockMode(false);
        ContextHolder.setContext(context);
        SharedPreferencesUtil.init(context);
        CryptoHelper.init(context);

        // A default pin is saved only when none is stored or the stored value is empty; an
        // existing pin is never overwritten.
        String pin = SharedPreferencesUtil.getPin(context);
        if (pin == null || pin.isEmpty())
        {
            // The pin is stored encrypted, so CryptoHelper.init has to run before this line.
            SharedPreferencesUtil.savePin(CryptoHelper.getInstance().encrypt("0000"), context);
        }
    }

    /**
     * Stores the api key, client secret and region code for the SDK session, therefore, this method must be called before any request is
     * sent in order for it to succeed.
     *
     * @param apiKey        token identifier for the sdk, used to identify gateway configuration.
     * @param aClientSecret token identifier for the sdk, used to identify gateway configuration.
     * @param regionCode    regional code, used to identify gateway configuration.
     * @throws IllegalArgumentException if region code is unsupported or empty, or, if API/Client key's are null or empty.
     */
    public static void setApiKeyClientSecretKey(String apiKey, String aClientSecret, String regionCode) throws IllegalArgumentException
    {
        // The region is checked before the keys, so a bad region is reported even when the keys
        // are also missing.
        if (regionCode == null || regionCode.isEmpty())
        {
            throw new IllegalArgumentException("Region Code is not set");
        }

        // The region is valid only if the bundled gateway registry has a config for it.
        if (!GatewayConfigRegistry.getInstance().hasConfig(regionCode))
        {
            throw new IllegalArgumentException("Region Code is not valid for this version of your SDK");
        }

        // Nothing is stored unless both keys are non-null and non-empty, so a failed call leaves
        // the earlier values in place.
        if (apiKey != null && aClientSecret != null && apiKey.length() != 0 && aClientSecret.length() != 0)
        {
            SessionStore.setIntegratorApiKey(apiKey);
            SessionStore.setClientSecret(aClientSecret);
            SessionStore.setRegionCode(regionCode);
        }
        else
        {
            throw new IllegalArgumentException("API key or Client key is invalid");
        }
    }

    /**
     * Checks whether the device has been rooted or not. If it has, the SDK cannot be used.
     *
     * @throws MintegrateException if the device has been rooted.
     */
    private static void checkNotRooted() throws MintegrateException
    {
        // A new detector is built on every call, so the root check runs again for each request
        // instead of being cached.
        RootDetector rootDetector = new RootDetector();
        if (rootDetector.isRooted())
        {
            throw new MintegrateException("Mintegrate is not supported on a rooted device.");
        }
    }

    /**
     * Method used to login a user by supplying it with a {@link SubmitLoginRequest} and a {@link SubmitLoginRequest.LoginCallback} to respond
     * with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param loginRequest contains the information needed to login a user.
     * @param callback     receives the result of the request, or the error if it failed.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session submitLogin(SubmitLoginRequest loginRequest, SubmitLoginRequest.LoginCallback callback) throws MintegrateException
    {
        // Every request entry point does the same steps in the same order: the root check, then
        // the single-session check, then create, launch and run. A new entry point should follow
        // this order.
        checkNotRooted();
        // Only one session may be active at a time. A second request is rejected through its
        // callback and returns null, so it does not throw.
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = LoginLauncher.launch(loginRequest, callback, session);
        // If execution throws, runRequest clears the session before rethrowing, so the caller can
        // start a new request.
        runRequest(handle, session);
        handle.publish(loginRequest);
        return session;
    }

    /**
     * Method used to logout a user by supplying it with a {@link SubmitLogoutRequest}.
     *
     * @param logoutRequest contains the information needed to send a logout request.
     * @throws MintegrateException if rooted.
     */
    public static void submitLogout(SubmitLogoutRequest logoutRequest) throws MintegrateException
    {
        // Logout skips the active-session check and does not create a session, so it can be sent
        // while another request is running.
        checkNotRooted();
        RequestHandle handle = LogoutLauncher.launch(logoutRequest);
        // The request is published right away; no session callbacks are registered for it.
        handle.publish(logoutRequest);
    }

    /**
     * Method used to request a new pin by supplying it with a {@link ForgotPINRequest} and a {@link DefaultCallback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param forgotPinRequest contains the information needed to request a new pin.
     * @param callback         receives the result of the request, or the error if it failed.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session forgotPin(ForgotPINRequest forgotPinRequest, DefaultCallback callback) throws MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = ForgotPinLauncher.launch(forgotPinRequest, callback, session);
        runRequest(handle, session);
        handle.publish(forgotPinRequest);
        return session;
    }

    /**
     * Method used to request a payment by supplying it with a {@link SubmitPaymentRequest} and a {@link PaymentCallback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param paymentRequest contains the information needed to create a payment request.
     * @param callback       receives the result of the request, or the error if it failed.
     * @param activity       the {@link Activity} the request runs from.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session submitPayment(SubmitPaymentRequest paymentRequest, PaymentCallback callback, Activity activity) throws MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = PaymentLauncher.launch(paymentRequest, callback, session, activity);
        runRequest(handle, session);
        return session;
    }

    /**
     * Method used to request a void by supplying it with a {@link SubmitVoidRequest} and a {@link RefundCallback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param voidRequest contains the information needed to create a void request.
     * @param callback    receives the result of the request, or the error if it failed.
     * @param activity    the {@link Activity} the request runs from.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session submitVoid(SubmitVoidRequest voidRequest, RefundCallback callback, Activity activity) throws MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = VoidLauncher.launch(voidRequest, callback, session, activity);
        runRequest(handle, session);
        return session;
    }

    /**
     * Method used to request a refund by supplying it with a {@link SubmitRefundRequest} and a {@link RefundCallback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param refundRequest contains the information needed to create a refund request.
     * @param callback      receives the result of the request, or the error if it failed.
     * @param activity      the {@link Activity} the request runs from.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session submitRefund(SubmitRefundRequest refundRequest, RefundCallback callback, Activity activity) throws MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();

        RequestHandle handle = RefundLauncher.launch(refundRequest, callback, session, activity);
        runRequest(handle, session);
        handle.publish(refundRequest);
        return session;
    }

    /**
     * Method used to send a receipt to a customer by supplying a {@link SendReceiptRequest} and a {@link DefaultCallback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param sendReceiptRequest contains the information needed send a receipt to a customer.
     * @param callback           receives the result of the request, or the error if it failed.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session sendReceipt(SendReceiptRequest sendReceiptRequest, DefaultCallback callback) throws MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = SendReceiptLauncher.launch(sendReceiptRequest, callback, session);
        runRequest(handle, session);
        handle.publish(sendReceiptRequest);
        return session;
    }

    /**
     * Method used to request a list of transactions by supplying it with a {@link GetTransactionsRequest} and a
     * {@link ResponseCallback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param getTransactionsRequest
     *                 contains the information needed to request a list of transactions.
     * @param callback receives the result of the request, or the error if it failed.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session getTransactions(GetTransactionsRequest getTransactionsRequest,
                                          ResponseCallback<GetTransactionsResponse> callback) throws MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = TransactionsLauncher.launch(getTransactionsRequest, callback, session);
        runRequest(handle, session);
        handle.publish(getTransactionsRequest);
        return session;
    }

    /**
     * Method used to request details for a specified transaction by supplying it with a {@link GetTransactionDetailsRequest} and a {@link
     * ResponseCallback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param getTransactionDetailsRequest
     *                 contains the information needed to request details about a specified transaction.
     * @param callback receives the result of the request, or the error if it failed.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session getTransactionDetails(GetTransactionDetailsRequest getTransactionDetailsRequest, ResponseCallback<GetTransactionDetailsResponse> callback) throws MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = TransactionDetailsLauncher.launch(getTransactionDetailsRequest, callback, session);
        runRequest(handle, session);
        handle.publish(getTransactionDetailsRequest);
        return session;
    }

    /**
     * Method used to send a configure request by supplying it with a {@link ConfigureRequest} and a {@link DefaultCallback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param configureRequest
     *                 contains the information needed to send a configure request.
     * @param callback receives the result of the request, or the error if it failed.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session configureRequest(ConfigureRequest configureRequest, DefaultCallback callback) throws MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = ConfigureLauncher.launch(configureRequest, callback, session);
        runRequest(handle, session);
        handle.publish(configureRequest);
        return session;
    }

    /**
     * Method used to request information about the existing reader by supplying it with a {@link ReaderDetailRequest} and a
     * {@link ResponseCallback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param readerDetailRequest
     *                 contains the information needed to send a request for reader information.
     * @param callback receives the result of the request, or the error if it failed.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session getReaderDetails(ReaderDetailRequest readerDetailRequest, ResponseCallback<ReaderDetailsResponse> callback) throws
            MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = ReaderDetailsLauncher.launch(readerDetailRequest, callback, session);
        runRequest(handle, session);
        handle.publish(readerDetailRequest);
        return session;
    }

    /**
     * Same flow as the other requests: root check, single-session check, then a session that runs
     * the reader update with the given activity.
     */
    public static Session checkForReaderUpdate(RequestBase readerDetailRequest, ReaderUpdateCallback callback, Activity activity) throws
            MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = ReaderUpdateLauncher.launch(readerDetailRequest, callback, session, activity);
        runRequest(handle, session);
        handle.publish(readerDetailRequest);
        return session;
    }

    /**
     * Same flow as the other requests, for fetching a receipt within a new session.
     */
    public static Session getReceipt(GetReceiptRequest getReceiptRequest, ResponseCallback<GetReceiptResponse> callback) throws MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = ReceiptLauncher.launch(getReceiptRequest, callback, session);
        runRequest(handle, session);
        handle.publish(getReceiptRequest);
        return session;
    }

    /**
     * Method used to print the receipt of a transaction on a Bluetooth printer by supplying it with a request and a
     * {@link RequestBase.Callback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param request  contains the information needed to print the receipt.
     * @param callback receives the result of the request, or the error if it failed.
     * @param activity the {@link Activity} the request runs from.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session printReceipt(final RequestBase request, final RequestBase.Callback callback, final Activity activity) throws
            MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestTask task = GenericRequestLauncher.launch(request, callback, session, activity);
        runRequest(task, session);
        task.deliver(request);
        return session;
    }

    /**
     * Checks that a session is not already active, if a session is active an error is posted to the callback.
     *
     * @param callback Callback to send error messages to.
     * @return true if no session is active.
     */
    private static boolean checkNoActiveSession(RequestBase.Callback callback)
    {
        if (SessionRegistry.hasActiveSession())
        {
            MintegrateError.postErrorMessage(callback, null, 0, null, 70001, 0,
                    MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            return false;
        }
        return true;
    }

    /**
     * Executes a RequestTask associated with a newly created Session, then registers the session callbacks that forward to the task.
     * If execution fails, the session is cleared and the exception rethrown.
     *
     * @param task    newly created RequestTask.
     * @param session Session associated.
     * @throws MintegrateException error.
     */
    private static void runRequest(final RequestTask task, Session session) throws MintegrateException
    {
        try
        {
            task.execute();
        }
        catch (MintegrateException e)
        {
            SessionRegistry.clearSession();
            throw e;
        }

        // Same slot order as for a RequestHandle: next, cancel, close, then the foreground and
        // background slots.
        SessionRegistry.registerCallbacks(session, new SessionRegistry.SessionCallback()
        {
            @Override
            public void deliver(Object arg)
            {
                task.deliver(arg);
            }
        }, new SessionRegistry.SessionCallback()
        {
            @Override
            public void deliver(Object arg)
            {
                task.start();
            }
        }, new SessionRegistry.SessionCallback()
        {
            @Override
            public void deliver(Object arg)
            {
                SessionRegistry.clearSession();
                task.retry();
            }
        }, new SessionRegistry.SessionCallback()
        {
            @Override
            public void deliver(Object arg)
            {
                task.finish();
            }
        }, new SessionRegistry.SessionCallback()
        {
            @Override
            public void deliver(Object arg)
            {
                task.abort();
            }
        });
    }

    /**
     * Checks that a session is not already active, if a session is active an error is posted to the callback.
     *
     * @param callback Callback to send error messages to.
     * @return true if no session is active.
     */
    private static boolean checkNoActiveSession(ErrorCallback callback)
    {
        // When a session is busy, error code 70001 goes to the callback with the other fields zero
        // or null, and the origin is marked as other.
        if (SessionRegistry.hasActiveSession())
        {
            MintegrateError.postErrorMessage(callback, null, 0, null, 70001, 0,
                    MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
            return false;
        }
        return true;
    }

    /**
     * Executes a RequestHandle associated with a newly created Session, then registers the session callbacks that forward to the handle.
     * If execution fails, the session is cleared and the exception rethrown.
     *
     * @param handle  newly created RequestHandle.
     * @param session Session associated.
     * @throws MintegrateException error.
     */
    private static void runRequest(final RequestHandle handle, Session session) throws MintegrateException
    {
        // Callbacks are registered only after execute succeeds, so a failed launch never leaves
        // callbacks attached to a cleared session.
        try
        {
            handle.execute();
        }
        catch (MintegrateException e)
        {
            // The session is cleared before rethrowing; otherwise it would stay active and every
            // later request would be rejected.
            SessionRegistry.clearSession();
            throw e;
        }

        // The callbacks are given in a fixed order: publish, start, cancel, pause, resume. The
        // registry's foreground and background callbacks are taken from these positions, so the
        // order must match.
        SessionRegistry.registerCallbacks(session, new SessionRegistry.SessionCallback()
        {
            @Override
            public void deliver(Object arg)
            {
                handle.publish(arg);
            }
        }, new SessionRegistry.SessionCallback()
        {
            @Override
            public void deliver(Object arg)
            {
                handle.start();
            }
        }, new SessionRegistry.SessionCallback()
        {
            @Override
            public void deliver(Object arg)
            {
                // The session is cleared before the handle is cancelled, so a new request can
                // begin even if cancelling triggers further callbacks.
                SessionRegistry.clearSession();
                handle.cancel();
            }
        }, new SessionRegistry.SessionCallback()
        {
            @Override
            public void deliver(Object arg)
            {
                handle.pause();
            }
        }, new SessionRegistry.SessionCallback()
        {
            @Override
            public void deliver(Object arg)
            {
                handle.resume();
            }
        });
    }

    /**
     * Calls the current Session's foreground callback, if a session is active.
     * See {@link SessionRegistry.SessionCallbacks#getForegroundCallback()}.
     */
    public static void handleGoingToForeground()
    {
        LogUtil.logWithTag(TAG, "handleGoingToForeground");
        // getOrCreateSession is called only after hasActiveSession is true, so this lookup does
        // not start a new session.
        if (SessionRegistry.hasActiveSession())
        {
            Session session = SessionRegistry.getOrCreateSession();
            if (session != null)
            {
                SessionRegistry.SessionCallbacks callbacks = SessionRegistry.getCallbacks(session);
                // Callbacks may be missing while the request is between creation and a successful
                // execute; in that case nothing happens.
                if (callbacks != null)
                {
                    callbacks.getForegroundCallback().deliver(null);
                }
            }
        }

    }

    /**
     * Calls the current Session's background callback, if a session is active.
     * See {@link SessionRegistry.SessionCallbacks#getBackgroundCallback()}.
     */
    public static void handleGoingToBackground()
    {
        LogUtil.logWithTag(TAG, "handleGoingToBackground");
        if (SessionRegistry.hasActiveSession())
        {
            // Guarded by the active-session check above, so no new session is created when the app
            // goes to the background.
            Session session = SessionRegistry.getOrCreateSession();
            if (session != null)
            {
                SessionRegistry.SessionCallbacks callbacks = SessionRegistry.getCallbacks(session);
                if (callbacks != null)
                {
                    callbacks.getBackgroundCallback().deliver(null);
                }
            }
        }
    }

    /**
     * Method used to request a Virtual Terminal payment by supplying it with a {@link SubmitVTPaymentRequest} and a
     * {@link SubmitVTPaymentRequest.VTPaymentCallback} to respond with.
     * <p>
     * The method checks to be sure a session is not already active before continuing.
     *
     * @param vtPaymentRequest contains the information needed to create a payment request.
     * @param callback         receives the result of the request, or the error if it failed.
     * @param activity         the {@link Activity} the request runs from.
     * @return Session:    the session running the request, or null if a session was already active.
     * @throws MintegrateException if rooted, or if the request could not be executed.
     */
    public static Session submitVTPayment(SubmitVTPaymentRequest vtPaymentRequest, SubmitVTPaymentRequest.VTPaymentCallback callback, Activity activity) throws
            MintegrateException
    {
        checkNotRooted();
        if (!checkNoActiveSession(callback))
        {
            return null;
        }

        final Session session = SessionRegistry.getOrCreateSession();
        RequestHandle handle = VtPaymentLauncher.launch(vtPaymentRequest, callback, session, activity);
        runRequest(handle, session);
        handle.publish(vtPaymentRequest);
        return session;
    }

    /**
     * Method used to obtain the version number of Mintegrate that is being used.
     *
     * @return The version number.
     */
    public static String getMintegrateVersionNumber()
    {
        // This is a fixed string, so it has to be changed by hand with each release.
        return "4.1.2.1";
    }

    /**
     * Tells whether the reader's settings were checked less than a whole day ago, from the device info saved by the
     * last reader update.
     *
     * @param context {@link Context} used to read the saved device info.
     * @return true if nothing is saved yet or the saved check is less than one day old (a date in the future also
     * counts); false if the saved info cannot be read or has no date.
     */
    public static boolean isDeviceUpdated(Context context)
    {
        JSONArray firmwareData = SharedPreferencesUtil.getDeviceInfo(context);
        if (firmwareData != null && firmwareData.length() > 0)
        {
            try
            {
                JSONObject firmware = firmwareData.getJSONObject(0);
                if (!firmware.has("date"))
                {
                    return false;
                }

                // The "date" value is epoch milliseconds held in a string.
                Date checkedAt = new Date(Long.valueOf(firmware.getString("date")));
                long numberOfDays = (System.currentTimeMillis() - checkedAt.getTime()) / (1000 * 60 * 60 * 24);
                if (numberOfDays < 1)
                {
                    return true;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if (firmwareData != null && firmwareData.length() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the shared connection manager; each call gives back the same instance.
     */
    public static ReaderConnectionManager getReaderConnectionManager()
    {
        return ReaderConnectionManager.getInstance();
    }
}
