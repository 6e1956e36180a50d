/*
 * Declares the Retrofit 1 endpoint interfaces that the validation classes turn into clients
 * through getRestAdapter().create(...). Each method is asynchronous, returns void and reports
 * through a Callback typed with the class built from the response body. Request bodies are
 * TypedInput, so callers send prebuilt JSON text that bypasses the converter. Several interfaces
 * share the template "/{requestPath}" with encode=false, which lets a caller pass a relative path
 * that already carries slashes and a query string.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.DeviceRegisterResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.SendReceiptResponse;
import com.cyvenia.mintegrate.core.responses.TMSResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.AuthenticationResponse;
import com.cyvenia.mintegrate.sdk.dto.CardInfo;
import com.cyvenia.mintegrate.core.responses.KeyInjectionResponse;
import com.cyvenia.mintegrate.core.responses.OnlineAuthResponse;
import com.cyvenia.mintegrate.core.responses.ReceiptResponse;
import com.cyvenia.mintegrate.core.responses.TransactionTokenResponse;
import com.cyvenia.mintegrate.core.responses.TransactionsResponse;
import com.cyvenia.mintegrate.sdk.settings.UserSettingsData;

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

/**
 * Holds no state or behaviour of its own; it only groups the nested interfaces so each client type
 * can be created separately.
 */
public class ApiServices {

    /**
     * With encodeValues=false the map values go into the query string as given, so a caller must
     * encode any reserved characters first; the same holds for every QueryMap method here except
     * getTransactionHistory.
     */
    public interface ReceiptApi {
        @GET("/receipt/getuserreceipt")
        void getUserReceipt(@QueryMap(encodeValues = false) Map<String, String> data,
                            Callback<ReceiptResponse> response);
    }

    public interface UserSettingsApi {
        @GET("/settings/v1/user")
        void getUserSettings(@QueryMap(encodeValues = false) Map<String, String> data,
                             Callback<UserSettingsData> response);
    }
    
    public interface PinApi {
        @PUT("/authentication/v1/pin")
        void updatePin(@Body TypedInput body,
                       Callback<AuthenticationResponse> response);
    }

    public interface ActivationApi {
        @POST("/authentication/v1/activation")
        void activateAccount(@Body TypedInput body,
                             Callback<AuthenticationResponse> response);
    }

    /**
     * LogoutValidation passes a path such as authentication/v1/authTokens?authToken=abc; because
     * encode is false the "/" and "?" are kept, and the leading slash must be dropped since the
     * template already starts with one.
     */
    public interface DeleteAuthPathApi {
        @DELETE("/{requestPath}")
        void deleteAuthPath(@Path(value = "requestPath", encode = false) String requestPath,
                            Callback<AuthenticationResponse> response);
    }

    public interface AuthTokensApi {
        @POST("/authentication/v1/authTokens")
        void createAuthToken(@Body TypedInput body,
                             Callback<AuthenticationResponse> response);
    }

    /**
     * Same request shape as DeleteAuthPathApi; ForgetPinValidation creates its client from this
     * interface.
     */
    public interface DeleteRequestApi {
        @DELETE("/{requestPath}")
        void deleteRequestPath(@Path(value = "requestPath", encode = false) String requestPath,
                               Callback<AuthenticationResponse> response);
    }

    /**
     * KeyInjectionValidation assigns a Gson converter with a KeyInjectionResponse deserializer
     * before building the adapter it creates this client from.
     */
    public interface KeyInjectionApi {
        @POST("/injection/injectKeys/v2")
        void injectKeys(@Body TypedInput body,
                        Callback<KeyInjectionResponse> response);
    }
    
    /**
     * The caller supplies the full relative endpoint, without its leading slash, in requestPath,
     * so one interface serves any TMS path.
     */
    public interface TmsApi {
        @POST("/{requestPath}")
        void postTms(@Path(value = "requestPath", encode = false) String requestPath,
                     @Body TypedInput body,
                     Callback<TMSResponse> response);
    }

    public interface TransactionTokenApi {
        @POST("/authService/getTransactionToken")
        void getTransactionToken(@Body TypedInput body,
                                 Callback<TransactionTokenResponse> response);
    }

    public interface TransactionUpdateApi {
        @POST("/payments/updatetransactioninfo")
        void updateTransactionInfo(@Body TypedInput body,
                                   Callback<CardInfo> response);
    }

    public interface SignatureConfirmationApi {
        @POST("/payments/signatureConfirmation")
        void confirmSignature(@Body TypedInput body,
                              Callback<OnlineAuthResponse> response);
    }

    public interface SubmitCancelApi {
        @POST("/payments/submitCancel")
        void submitCancel(@Body TypedInput body,
                              Callback<OnlineAuthResponse> response);
    }

    public interface ReceiptNotificationApi {
        @GET("/notifications/v1/receipts")
        void getReceiptNotifications(@QueryMap(encodeValues = false) Map<String, String> data,
                                     Callback<SendReceiptResponse> response);
    }

    public interface DeviceRegisterApi {
        @PUT("/devices/register")
        void registerDevice(@Body TypedInput body,
                            Callback<DeviceRegisterResponse> response);
    }

    public interface ValidationApi {
        @GET("/mintegrate/validate/v4")
        void validate(@QueryMap(encodeValues = false) Map<String, String> data,
                      Callback<ValidationResponse> response);
    }

    /**
     * getTransactionHistory lets Retrofit encode its query values (encodeValues=true), while
     * getTransactionDetail sends them as given, so callers must pre-encode only for the detail
     * call.
     */
    public interface TransactionHistoryApi {
        @GET("/transactions/getTransactionHistory/v3")
        void getTransactionHistory(@QueryMap(encodeValues = true) Map<String, String> data,
                                   Callback<TransactionsResponse> response);

        @GET("/transactions/getTransactionDetail/v3")
        void getTransactionDetail(@QueryMap(encodeValues = false) Map<String, String> data,
                                  Callback<GetTransactionDetailsResponse> response);
    }
    
    /**
     * PurchaseValidation sends both purchases and refunds through this method, choosing
     * payments/submitPurchase/v3 or payments/submitRefund/v3 as requestPath.
     */
    public interface OnlineAuthApi {
        @POST("/{requestPath}")
        void postOnlineAuth(@Path(value = "requestPath", encode = false) String requestPath,
                            @Body TypedInput body,
                            Callback<OnlineAuthResponse> response);
    }
}
