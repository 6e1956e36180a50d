/*
 * Serves as the static entry point of the SDK. A static initialiser maps task classes to handler
 * classes in HandlerRegistry, and initialise and setApiKeyClientSecretKey fill GlobalSettings.
 * Every request method except submitLogout then takes the same path: refuse a rooted device,
 * refuse while SessionRegistry reports an active session, obtain a session, let a request launcher
 * build a RequestTask, and pass it to runRequest. runRequest executes the task and registers five
 * callbacks that drive it from then on. The foreground and background hooks reach those callbacks
 * through the active session, and isDeviceUpdated reads firmware data kept in shared preferences.
 */
package com.cyvenia.mintegrate.sdk;

import android.app.Activity;
import android.content.Context;

import com.cyvenia.mintegrate.core.HandlerRegistry;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.SessionRegistry;
import com.cyvenia.mintegrate.core.dispatch.BaseRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.ChipAndPinReaderTask;
import com.cyvenia.mintegrate.core.dispatch.ConfigureRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.ConfigureTask;
import com.cyvenia.mintegrate.core.dispatch.ForgotPINRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.ForgotPinTask;
import com.cyvenia.mintegrate.core.dispatch.GenericRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.GetTransactionDetailsRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.GetTransactionsRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.LoginRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.LogoutRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.LogoutTask;
import com.cyvenia.mintegrate.core.dispatch.PrintReceiptTask;
import com.cyvenia.mintegrate.core.dispatch.ReaderUpdateTask;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.dispatch.SendReceiptTask;
import com.cyvenia.mintegrate.core.dispatch.SubmitLoginRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.SubmitLoginTask;
import com.cyvenia.mintegrate.core.dispatch.SubmitLogoutRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.SubmitPaymentRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.SubmitPaymentTask;
import com.cyvenia.mintegrate.core.dispatch.SubmitRefundRequestLauncher;
import com.cyvenia.mintegrate.core.dispatch.SubmitRefundTask;
import com.cyvenia.mintegrate.core.dispatch.TransactionDetailsTask;
import com.cyvenia.mintegrate.core.dispatch.TransactionsTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.ConfigureRequest;
import com.cyvenia.mintegrate.core.requests.ForgotPINRequest;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.requests.GetTransactionsRequest;
import com.cyvenia.mintegrate.core.requests.ReaderDetailRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.requests.SendReceiptRequest;
import com.cyvenia.mintegrate.core.requests.SubmitLoginRequest;
import com.cyvenia.mintegrate.core.requests.SubmitLogoutRequest;
import com.cyvenia.mintegrate.core.requests.SubmitPaymentRequest;
import com.cyvenia.mintegrate.core.requests.SubmitRefundRequest;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.core.utils.RootDetector;
import com.cyvenia.mintegrate.core.utils.SdkLogger;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;
import com.cyvenia.mintegrate.sdk.chipandpin.ChipAndPinReaderHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.ConfigureHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.ForgotPinHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.LogoutHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.PrintReceiptHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.ReaderUpdateHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.SendReceiptHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.SubmitLoginHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.SubmitPaymentHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.SubmitRefundHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.TransactionDetailsHandler;
import com.cyvenia.mintegrate.sdk.chipandpin.TransactionsHandler;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mintegrate {

	/**
	 * Log tag passed to SdkLogger by the lifecycle and initialisation methods below.
	 */
	private static final String TAG = "Mintegrate";
	
	public static final String READER_ACTION_REGISTER_COMPLETED = "com.myob.mintegrate.reader.action.register.completed";
	
	public static final String READER_REGISTER_RESPONSE = "com.myob.mintegrate.reader.register.response";
	
	static {
		// Runs once when the class is loaded, before any static method here can execute, so the
		// twelve task types below are mapped to their handler classes before any request can be
		// launched from this class.
		HandlerRegistry.register(SubmitPaymentTask.class, SubmitPaymentHandler.class);
		HandlerRegistry.register(SubmitRefundTask.class, SubmitRefundHandler.class);
		HandlerRegistry.register(TransactionsTask.class, TransactionsHandler.class);
		HandlerRegistry.register(TransactionDetailsTask.class, TransactionDetailsHandler.class);
		HandlerRegistry.register(ConfigureTask.class, ConfigureHandler.class);
		HandlerRegistry.register(ChipAndPinReaderTask.class, ChipAndPinReaderHandler.class);
		HandlerRegistry.register(SendReceiptTask.class, SendReceiptHandler.class);
		HandlerRegistry.register(SubmitLoginTask.class, SubmitLoginHandler.class);
		HandlerRegistry.register(ForgotPinTask.class, ForgotPinHandler.class);
		HandlerRegistry.register(LogoutTask.class, LogoutHandler.class);
		HandlerRegistry.register(ReaderUpdateTask.class, ReaderUpdateHandler.class);
		HandlerRegistry.register(PrintReceiptTask.class, PrintReceiptHandler.class);
	}

	public static void initialise (Activity activity){
		SdkLogger.logMessage(TAG, "Initialize");
		// Storing the application context rather than the Activity keeps the stored context
		// independent of this Activity's lifecycle; the same context also sets the
		// shared-preferences file path below.
		GlobalSettings.setAppContext(activity.getApplicationContext());
		// Debug mode is switched on unconditionally on every call.
		GlobalSettings.setDebugMode(true);
		SharedPreferencesUtil.setFilePath(activity.getApplicationContext());
	}

	/**
	 * The body only writes a log line; nothing that initialise set is undone.
	 */
	@Deprecated
	public static void deinitialise (Activity activity) {
		SdkLogger.logMessage(TAG, "deinitialise");
	}

	/**
	 * Both arguments are checked before anything is stored, so a null or empty value leaves
	 * GlobalSettings unchanged. Null is tested first, so a null key with an empty secret gives
	 * NullPointerException. apiKey is stored as the server URL and clientSecretKey as the terminal
	 * id.
	 */
	public static void setApiKeyClientSecretKey(final String apiKey, final String clientSecretKey) throws NullPointerException, IllegalArgumentException {
		if (apiKey == null || clientSecretKey == null) throw new NullPointerException();
		if (apiKey.length() == 0 || clientSecretKey.length() == 0) throw new IllegalArgumentException();
		GlobalSettings.setServerUrl(apiKey);
		GlobalSettings.setTerminalId(clientSecretKey);
	}
	/**
	 * Builds a fresh RootDetector on each call and turns a positive result into a
	 * MintegrateException. The request methods call this first and let the exception propagate, so
	 * a rooted device is refused before any session is looked up.
	 */
	private static void checkDeviceNotRooted () throws MintegrateException {
		if (new RootDetector().isRooted()) throw new MintegrateException("Mintegrate is not supported on a rooted device.");
	}

	/**
	 * Returns null rather than a session when another session is active, because the error is then
	 * reported through the callback. Otherwise it returns the same session object that runRequest
	 * registers with the task's handlers.
	 */
	public static Session submitLogin(final SubmitLoginRequest sub, final RequestBase.LoginCallback callback, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		// Obtained before launching so that the launcher, runRequest and the caller all share one
		// session object.
		final Session session = SessionRegistry.getOrCreateSession();
		RequestTask request = SubmitLoginRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}

	/**
	 * Unlike the other request methods, this one skips the active-session check and runRequest.
	 * The launched task is neither executed nor registered; the request object is delivered to it
	 * straight away.
	 */
	public static void submitLogout(final SubmitLogoutRequest sub, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		RequestTask request = SubmitLogoutRequestLauncher.launch(sub, activity);
		request.deliver(sub);
	}


	public static Session ForgotPin(final ForgotPINRequest sub, final RequestBase.Callback callback, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		final Session session = SessionRegistry.getOrCreateSession();
		RequestTask request = ForgotPINRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}

	public static Session submitPayment(final SubmitPaymentRequest sub, final RequestBase.Callback callback, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		final Session session = SessionRegistry.getOrCreateSession();
		RequestTask request = SubmitPaymentRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}

	public static Session submitRefund(final SubmitRefundRequest sub, final RequestBase.Callback callback, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		final Session session = SessionRegistry.getOrCreateSession();
		RequestTask request = SubmitRefundRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}

	public static Session resendReceipt(final SendReceiptRequest sub, final RequestBase.Callback callback, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		final Session session = SessionRegistry.getOrCreateSession();
		// The receipt request is built by LogoutRequestLauncher.
		RequestTask request = LogoutRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}

	public static Session getTransactions(final GetTransactionsRequest sub, final RequestBase.Callback callback, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		final Session session = SessionRegistry.getOrCreateSession();
		RequestTask request = GetTransactionsRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}

	public static Session getTransactionDetails(final GetTransactionDetailsRequest sub, final RequestBase.Callback callback, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		final Session session = SessionRegistry.getOrCreateSession();
		RequestTask request = GetTransactionDetailsRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}

	public static Session configureRequest(final ConfigureRequest sub, final RequestBase.Callback callback, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		final Session session = SessionRegistry.getOrCreateSession();
		RequestTask request = ConfigureRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}

	public static Session getReaderDetails(final ReaderDetailRequest sub, final RequestBase.Callback callback, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		final Session session = SessionRegistry.getOrCreateSession();
		// The reader-details request is built by LoginRequestLauncher.
		RequestTask request = LoginRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}

	/**
	 * Accepts any RequestBase, and BaseRequestLauncher builds the task.
	 */
	public static Session checkForReaderUpdate(final RequestBase sub, final RequestBase.Callback callback, final Activity activity) throws MintegrateException {
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		final Session session = SessionRegistry.getOrCreateSession();
		RequestTask request = BaseRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}

	public static Session printReceipt (final RequestBase sub, final RequestBase.Callback callback, final Activity activity) throws MintegrateException
	{
		checkDeviceNotRooted();
		if (!checkNoActiveSession(callback)) return null;
		final Session session = SessionRegistry.getOrCreateSession();
		// GenericRequestLauncher builds the task from the plain RequestBase.
		RequestTask request = GenericRequestLauncher.launch(sub, callback, session, activity);
		runRequest(request, session);
		return session;
	}


	/**
	 * Returns true when no session is active. When one is, it posts error code 70001 to the
	 * callback, with the origin marked as other, and returns false. The caller then returns null
	 * without launching anything.
	 */
	private static boolean checkNoActiveSession(final RequestBase.Callback callback) {
		if (SessionRegistry.isActive()) {
			MintegrateError.postErrorMessage(callback, null, 0, null, 70001, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Works in two phases. execute performs setup, and a MintegrateException there resets
	 * SessionRegistry and is rethrown, so a failed setup never reaches registration. On success
	 * the session is registered with five handlers in this order: deliver data to the task, start
	 * it, reset then retry, finish, and abort.
	 */
	private static void runRequest(final RequestTask task, final Session session) throws MintegrateException {
		// Do whatever setup work is required.
		try {
			task.execute();
		} catch (final MintegrateException mintegrateException) {
			// If setting up fails, reset the SessionRegistry, then throw the exception up the stack.
			SessionRegistry.reset();
			throw mintegrateException;
		}
		// Register the session together with its handlers.
		SessionRegistry.register(session, new SessionRegistry.SessionHandler() {
			@Override
			public void deliver(final Object data) { task.deliver(data); }
		}, new SessionRegistry.SessionHandler() {
			@Override
			public void deliver(final Object data) { task.start(); }
		}, new SessionRegistry.SessionHandler() {
			// Only this handler touches the registry: it resets SessionRegistry before calling
			// task.retry. The other four forward straight to the task.
			@Override
			public void deliver(final Object data) {
				SessionRegistry.reset();
				task.retry();
			}
		}, new SessionRegistry.SessionHandler() {
			@Override
			public void deliver(final Object data) { task.finish(); }
		}, new SessionRegistry.SessionHandler() {
			@Override
			public void deliver(final Object data) { task.abort(); }
		});
	}
	
	/**
	 * Does nothing unless a session is active. When one is, it delivers null to the pause handler
	 * of that session's registered handlers, and skips the call if the session or its handler set
	 * is null.
	 */
	public static void handleGoingToForeground() {
		SdkLogger.logMessage(TAG, "handleGoingToForeground");
		if(SessionRegistry.isActive()) {
			Session session = SessionRegistry.getOrCreateSession();
			if(session != null) {
				SessionRegistry.SessionHandlers sessionHandlers = SessionRegistry.getHandlers(session);
				if(sessionHandlers != null) {
					sessionHandlers.getPauseHandler().deliver(null);
				}
			}
		}
	}

	/**
	 * Mirrors handleGoingToForeground, but delivers null to the resume handler.
	 */
	public static void handleGoingToBackground() {
		SdkLogger.logMessage(TAG, "handleGoingToBackground");
		if(SessionRegistry.isActive()) {
			Session session = SessionRegistry.getOrCreateSession();
			if(session != null) {
				SessionRegistry.SessionHandlers sessionHandlers = SessionRegistry.getHandlers(session);
				if(sessionHandlers != null) {
					sessionHandlers.getResumeHandler().deliver(null);
				}
			}
		}
	}

	/**
	 * Returns true when the stored device info is an empty array. It also returns true when the
	 * first entry has a date, read as epoch milliseconds, less than one whole day before now. It
	 * returns false when no info is stored, the date field is missing, the date is a day or more
	 * old, or reading the JSON fails.
	 */
	public static boolean isDeviceUpdated(Context context) {
		JSONArray firmwareData = SharedPreferencesUtil.getDeviceInfo(context);
		if (firmwareData != null && firmwareData.length() > 0) {
			try {
				JSONObject firmware = firmwareData.getJSONObject(0);
				if (!firmware.has("date")) {
					return false;
				}

				String date = firmware.getString("date");
				Date currentDate = new Date(System.currentTimeMillis());
				// A date string that is not a number makes Long.valueOf throw
				// NumberFormatException, which this method does not catch.
				Long dateLong = Long.valueOf(date);
				Date dateObj = new Date(dateLong);
				long diff = currentDate.getTime() - dateObj.getTime();
				// Integer division truncates to whole days. A date 10 hours ago gives 36,000,000 /
				// 86,400,000 = 0 and returns true, while 30 hours ago gives 1 and returns false. A
				// future date gives a negative count and also returns true.
				long numberOfDays = diff / (1000 * 60 * 60 * 24);
				numberOfDays = Math.round(numberOfDays);
				if (numberOfDays < 1) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (firmwareData != null && firmwareData.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * The version and build are returned as constant literals.
	 */
	public static String getMintegrateVersionNumber () { return "1.17.3"; }
	public static String getMintegrateBuild () { return "209"; }
}
