/*
 * Fetches one transaction's details in two network steps, driven by deliver and
 * TransactionDetailsState. The first deliver asks the access-control server about
 * GET_TRANS_DETAIL. A 200 moves to WaitingForTransactionDetail and re-enters deliver, which starts
 * the fetch and sets Completed in advance, so the fetch's success callback re-enters deliver once
 * more to hand the result to the callback. Every entry into deliver first requires the activity to
 * be active, and each step reports its errors through MintegrateError.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError.DebugDetails.OriginStates;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.core.utils.GlobalSettings;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ActivityUtils;
import com.cyvenia.mintegrate.sdk.utils.LogUtils;
import com.cyvenia.mintegrate.sdk.validations.AppValidator;
import com.cyvenia.mintegrate.sdk.validations.TransactionDetailsFetcher;

public class TransactionDetailsHandler implements RequestTask {

	private static final String TAG = "TransactionDetails";

	private enum TransactionDetailsState {
		Initial, WaitingForTransactionDetail, Completed, Cancelled;
	}

	private GetTransactionDetailsRequest request;
	private GetTransactionDetailsResponse transactionDetails;
	private RequestBase.Callback callback;
	private TransactionDetailsState state = TransactionDetailsState.Initial;
	private Session session;
	private TransactionDetailsFetcher fetcher;
	private Activity activity;

	/**
	 * execute runs first, so a null request, callback or activity throws MintegrateException
	 * before any field is set or getAuthToken is called; the request must be a
	 * GetTransactionDetailsRequest.
	 */
	public TransactionDetailsHandler(RequestBase request, RequestBase.Callback callback,
			Session session,Activity activity) throws MintegrateException {
		execute(request, callback,activity);
		state = TransactionDetailsState.Initial;
		this.callback = callback;
		this.session = session;
		this.activity = activity;
		this.request = (GetTransactionDetailsRequest) request;
		transactionDetails = new GetTransactionDetailsResponse();
		GlobalSettings.setAuthToken(request.getAuthToken());
	}

	@Override
	public void deliver(Object result) {
		// Each step, including re-entry from callbacks, stops with 70003 if there is no network.
		if (!ActivityUtils.isActivityActive(activity)) {
			// When ActivityUtils reports the activity inactive, the caller gets external code
			// 70003 and the state is left unchanged.
			MintegrateError.postErrorMessage(callback, session, 0, null,
					70003, 0,
					OriginStates.MARK_ORIGIN_AS_OTHER);
			return;
		}
		switch (state) {
		case Initial:
			AppValidator accessControl = new AppValidator(activity.getPackageName(), "GET_TRANS_DETAIL");

			accessControl.validate(new AppValidator.ValidationCallback() {

				@Override
				public void onSuccess(ValidationResponse response) {
					Integer responseCode = Integer.valueOf(response
							.getResponseCode());
					// Only 200 continues; any other code ends the flow without a callback.
					if (responseCode == 200) {
						state = TransactionDetailsState.WaitingForTransactionDetail;
						deliver(null);
					}
				}

				@Override
				public void onError(ErrorHolder error) {
					MintegrateError.postErrorMessage(callback, session,
							error.getInternalError(),
							error.getInternalErrorMessage(),
							error.getExternalError(), 0,
							OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
				}
			});
			break;
		case WaitingForTransactionDetail:
			fetchTransactionDetails();
			break;
		// Reached from the fetch's success callback after transactionDetails holds the result;
		// after retry the callback is null and nothing is delivered.
		case Completed:
			if (callback != null)
				callback.onCompletion(session, transactionDetails);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets to Initial and cancels any fetch in progress; the fetcher reference is kept.
	 */
	@Override
	public void start() {
		state = TransactionDetailsState.Initial;
		if (fetcher != null) {
			fetcher.cancel();
		}
	}

	/**
	 * Clears the callback after resetting, so a later completion is dropped at the null check.
	 */
	@Override
	public void retry() {
		start();
		callback = null;
	}

	@Override
	public void finish() {
	}

	@Override
	public void abort() {
	}

	@Override
	public void execute(Object... args) throws MintegrateException {
		for (Object i : args) {
			if (i == null)
				throw new MintegrateException(
						"Object passed to Mintegrate SDK is null");
		}
	}

	/**
	 * The state becomes Completed before the request goes out, which lets onSuccess reach the
	 * completion branch through deliver(null). An exception while creating or starting the fetch
	 * is only logged, leaving the state at Completed with no callback.
	 */
	private void fetchTransactionDetails() {
		state = TransactionDetailsState.Completed;
		try {
			fetcher = new TransactionDetailsFetcher(request);
			fetcher.fetch(new TransactionDetailsFetcher.TransactionDetailsListener() {

				@Override
				public void onError(ErrorHolder error) {
					MintegrateError.postErrorMessage(callback, session,
							error.getInternalError(),
							error.getInternalErrorMessage(),
							error.getExternalError(), 0,
							OriginStates.MARK_ORIGIN_AS_OTHER);
				}

				@Override
				public void onSuccess(GetTransactionDetailsResponse result) {
					transactionDetails = result;
					deliver(null);
				}
			});
		} catch (Exception e) {
			LogUtils.logInfo("TransactionDetails", e.getMessage());
		}
	}
}
