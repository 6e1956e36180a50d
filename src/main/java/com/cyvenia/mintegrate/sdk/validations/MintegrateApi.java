/*
 * Declares the gateway's REST endpoints as Retrofit 1 service interfaces. Request classes get an
 * implementation through getRestAdapter().create(...), which supplies the base URL. Each method
 * returns void and reports through its Callback: success receives the body deserialized by the
 * adapter's converter, and failure receives a RetrofitError. Query maps, raw TypedInput bodies and
 * verbatim path segments decide how each call's parameters reach the wire.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.AuthenticationResponse;
import com.cyvenia.mintegrate.core.responses.DeviceRegisterResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.KeyInjectionResponse;
import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.core.responses.ReceiptResponse;
import com.cyvenia.mintegrate.core.responses.SendReceiptResponse;
import com.cyvenia.mintegrate.core.responses.SettingsResponse;
import com.cyvenia.mintegrate.core.responses.TMSResponse;
import com.cyvenia.mintegrate.core.responses.TransactionTokenResponse;
import com.cyvenia.mintegrate.core.responses.TransactionsResponse;
import com.cyvenia.mintegrate.core.responses.UpdateTransactionStatusResponse;
import com.cyvenia.mintegrate.core.responses.UpdateTransactionsResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.QueryMap;
import retrofit.mime.TypedInput;

public class MintegrateApi {

    public interface ValidationService {

        /**
         * With encodeValues = false the map values go into the query as given, so callers must
         * supply them already URL-encoded. A value that is already encoded, like RequestSigner's
         * output, is not encoded a second time.
         */
        @GET("/mintegrate/validate/v4")
        void validate(@QueryMap(encodeValues = false) Map<String, String> params, Callback<ValidationResponse> response);
    }

    public interface DeviceRegisterService {

        /**
         * DeviceRegistration sends a TypedString of its JSON payload here. A TypedInput body is
         * written as its raw bytes and never passes through the converter.
         */
        @PUT("/devices/register")
        void registerDevice(@Body TypedInput body, Callback<DeviceRegisterResponse> response);
    }

    public interface KeyInjectionService {

        @POST("/injection/injectKeys/v2")
        void injectKeys(@Body TypedInput body, Callback<KeyInjectionResponse> response);
    }

    public interface NotificationReceiptService {

        @GET("/notifications/v1/receipts")
        void sendReceipt(@QueryMap(encodeValues = false) Map<String, String> params, Callback<SendReceiptResponse> response);
    }

    public interface OnlineAuthService {

        /**
         * With encode = false, slashes in the path value are kept, so "payments/auth" yields the
         * request path "/payments/auth". A value that already starts with a slash produces a
         * double slash.
         */
        @POST("/{requestPath}")
        void postOnlineAuth(@Path(value = "requestPath", encode = false) String path, @Body TypedInput body, Callback<OnlineAuthResponse> response);
    }

    public interface AuthTokenService {

        @POST("/authentication/v1/authTokens")
        void createAuthToken(@Body TypedInput body, Callback<AuthenticationResponse> response);
    }

    public interface DeleteRequestService {

        /**
         * Follows the same verbatim path rule as postOnlineAuth; the reply is parsed as
         * AuthenticationResponse.
         */
        @DELETE("/{requestPath}")
        void deleteRequest(@Path(value = "requestPath", encode = false) String path, Callback<AuthenticationResponse> response);
    }

    public interface ActivationService {

        @POST("/authentication/v1/activation")
        void activate(@Body TypedInput body, Callback<AuthenticationResponse> response);
    }

    public interface PinService {

        @PUT("/authentication/v1/pin")
        void updatePin(@Body TypedInput body, Callback<AuthenticationResponse> response);
    }

    public interface SettingsService {

        /**
         * SettingsRequest passes authToken in this map and also sets it as an X-AuthToken header.
         * Its adapter parses the reply with SettingsResponseDeserializer.
         */
        @GET("/settings/v1/user")
        void getUserSettings(@QueryMap(encodeValues = false) Map<String, String> params, Callback<SettingsResponse> response);
    }

    public interface GetUserReceiptService {

        @GET("/receipt/getuserreceipt")
        void getUserReceipt(@QueryMap(encodeValues = false) Map<String, String> params, Callback<ReceiptResponse> response);
    }

    public interface ReceiptPostService {

        @POST("/v1/receipts")
        void postReceipt(@Body TypedInput body, Callback<ReceiptResponse> response);
    }

    public interface CancelService {

        @POST("/payments/submitCancel")
        void submitCancel(@Body TypedInput body, Callback<OnlineAuthResponse> response);
    }

    public interface SignatureConfirmationService {

        @POST("/payments/signatureConfirmation")
        void confirmSignature(@Body TypedInput body, Callback<OnlineAuthResponse> response);
    }

    public interface UpdateTransactionInfoService {

        @POST("/payments/updatetransactioninfo")
        void updateTransactionInfo(@Body TypedInput body, Callback<UpdateTransactionsResponse> response);
    }

    public interface UpdateTransactionStatusService {

        @POST("/payments/updateTransactionStatus")
        void updateTransactionStatus(@Body TypedInput body, Callback<UpdateTransactionStatusResponse> response);
    }

    public interface TransactionTokenService {

        @POST("/authService/getTransactionToken")
        void getTransactionToken(@Body TypedInput body, Callback<TransactionTokenResponse> response);
    }

    public interface DeleteResourceService {

        @DELETE("/{requestPath}")
        void deleteResource(@Path(value = "requestPath", encode = false) String path, Callback<AuthenticationResponse> response);
    }

    public interface TransactionService {

        /**
         * Unlike the other query maps here, encodeValues = true has Retrofit URL-encode each
         * value, so callers pass raw, unencoded values.
         */
        @GET("/transactions/getTransactionHistory/v3")
        void getTransactionHistory(@QueryMap(encodeValues = true) Map<String, String> params, Callback<TransactionsResponse> response);

        @GET("/transactions/getTransactionDetail/v3")
        void getTransactionDetail(@QueryMap(encodeValues = false) Map<String, String> params, Callback<GetTransactionDetailsResponse> response);
    }

    public interface TmsService {

        /**
         * The route is chosen per call, so this one method can post to whatever path the caller
         * names, under the same verbatim path rule as postOnlineAuth.
         */
        @POST("/{requestPath}")
        void postTms(@Path(value = "requestPath", encode = false) String path, @Body TypedInput body, Callback<TMSResponse> response);
    }
}
