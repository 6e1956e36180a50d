/*
 * Handles a forgot-PIN request in two asynchronous stages. deliver first asks the access control
 * server, through AppValidator, whether this app may use "FORGOT_PIN". If the answer's code is
 * 200, ForgetPinValidation requests a PIN for the request's muid, and success is reported with a
 * new empty BaseResponse. An error from either stage goes to MintegrateError.postErrorMessage,
 * marked as from the access control server or the auth server. The validation field holds the
 * pending validator so start, retry and abort can cancel it.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.ForgotPINRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.responses.BaseResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.validations.AppValidator;
import com.cyvenia.mintegrate.sdk.validations.ForgetPinValidation;

public class ForgotPinHandler implements RequestTask {

	private Activity activity;
	private Session session;

	private ForgotPINRequest request;
	private RequestBase.Callback callback;

	@SuppressWarnings("unused")
	private String TAG = "ForgotPINHandler";

	private AppValidator validation;


	public ForgotPinHandler(RequestBase request,
	                        RequestBase.Callback callback,
	                        Session session,
	                        Activity activity) throws MintegrateException {
		this.session = session;
		this.request = (ForgotPINRequest) request;
		this.callback = callback;
		this.activity = activity;
		// The null check runs after every field is set and covers activity, request and callback
		// but not session; on failure the constructor throws and the handler is not returned.
		execute(activity, request, callback);
	}

	@Override
	public void deliver(Object param) {
		// Each call builds a new validator and overwrites the validation field.
		startValidation();
	}

	@Override
	public void start() {

		// start and retry only cancel a pending validation; neither one starts the flow again,
		// which happens only through deliver.
		cancelValidation();
	}

	@Override
	public void retry() {

		cancelValidation();
	}

	@Override
	public void execute(Object... args) throws MintegrateException {

		// check all objects for null
		for (Object object : args) {
			if (object == null) {
				throw new MintegrateException("Object passed to Mintegrate SDK is null");
			}
		}
	}

	@Override
	public void finish() {
	}

	@Override
	public void abort() {
		cancelValidation();
	}

	// --------------- end of base services ----------------------

	private void cancelValidation() {
		if (validation != null) {
			validation.cancel();
			// Clearing the field turns a second cancel into a no-op.
			validation = null;
		}
	}

	private void startValidation() {
		// The app's package name and the "FORGOT_PIN" page name are what the server checks.
		validation = new AppValidator(activity.getPackageName(), "FORGOT_PIN" );

		validation.validate(new AppValidator.ValidationCallback() {
			@Override
			public void onSuccess(ValidationResponse response) {
				// The field is cleared before going on, so a later abort does not cancel a
				// validator that has already answered.
				validation = null;
				// Only a response code equal to 200 moves on to the PIN request; any other code
				// ends the flow with no callback.
				if (Integer.valueOf(response.getResponseCode()) == 200) {
					verifyMuid();
				}
			}

			@Override
			public void onError(ErrorHolder errorHolder) {
				validation = null;
                // stateOrdinal is passed as 0 and the origin is the access control server.
                MintegrateError.postErrorMessage(callback, session, errorHolder.getInternalError(),
                	errorHolder.getInternalErrorMessage(), errorHolder.getExternalError(),
                	0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
			}
		});
	}

	private void verifyMuid() {
		final ForgetPinValidation forgetPin = new ForgetPinValidation();

		final BaseResponse baseResponse = new BaseResponse();
		// The request's muid is what is sent as the email address.
		forgetPin.setEmail(request.getMuid());
		forgetPin.requestPin(new ForgetPinValidation.ForgetPinListener() {
			@Override
			public void onSuccess(AuthenticationResponse response) {
				// The auth server's response is not passed on; the caller gets the empty
				// BaseResponse created above.
				callback.onCompletion(session, baseResponse);
			}

			@Override
			public void onError(ErrorHolder errorHolder) {
				// Errors from this stage are marked as coming from the auth server, with
				// stateOrdinal 0.
				MintegrateError.postErrorMessage(callback, session, errorHolder.getInternalError(),
					errorHolder.getInternalErrorMessage(), errorHolder.getExternalError(),
					0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_AUTH_SERVER);
			}
		});
	}
}
