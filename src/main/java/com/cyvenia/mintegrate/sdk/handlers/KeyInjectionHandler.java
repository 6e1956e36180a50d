/*
 * Links the card reader's remote key injection service with a server key fetch. start opens a
 * MIURARemoteKeyInjectionService on the connected reader and registers this object as its
 * listener, or asks ReaderController to reconnect. The service calls onDeviceResponse with hex key
 * parts. These are turned into Base64 and sent through KeyInjector, and the seven key load files
 * in the server's first MerchantInfo are passed back to the service. Reader bytes reach the
 * service through forwardData. Progress, completion and failures are sent on to
 * KeyInjectionCallback. Every failure is also reported to the service through onServerResponse
 * with a MIURAError.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.util.Base64;

import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURARemoteKeyInjectionService;
import com.cyvenia.mintegrate.core.responses.KeyInjectionResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.MerchantInfo;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.LogUtil;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.validations.KeyInjector;

import java.math.BigInteger;

@SuppressWarnings("WeakerAccess")
public class KeyInjectionHandler implements MIURARemoteKeyInjectionService.MIURARemoteKeyInjectionListener {

    /**
     * Created only by start when a reader is connected; the other methods that use it expect it to
     * exist.
     */
    private MIURARemoteKeyInjectionService service;

    /**
     * Set while a server key request is running, so stop can release it; cleared when that request
     * ends.
     */
    private KeyInjector injector;

    private final String tag = KeyInjectionHandler.class.getSimpleName();

    private KeyInjectionCallback callback;

    public KeyInjectionHandler(KeyInjectionCallback callback) {
        this.callback = callback;
    }

    public void start() {

        // The service is bound to whichever device ReaderController reports as connected.
        if(ReaderController.getInstance().isConnected()){
            service = new MIURARemoteKeyInjectionService(ReaderController.getInstance().getConnectedDevice());
            service.startWithOnTerminalResponse(this);
        }else{
            // No service is created on this path, and no callback method is called here.
            ReaderController.getInstance().reconnect();
        }

    }

    public void stop(){
        if(injector!=null){
            injector.release();
        }
        // The service exists only once start has created it.
        if(service!=null){
            service.closeRemoteKeyInjectionService();
        }
    }

    @Override
    public void onError(MIURAError miuraError) {
        // The reader's code and message become the internal error; the external code is always
        // 45006.
        service.closeRemoteKeyInjectionService();
        if(callback!=null){
            ErrorHolder err = new ErrorHolder();
            err.setInternalErrorMessage(miuraError.getErrorMessage());
            err.setInternalError(miuraError.getErrorCode());
            err.setExternalError(45006);
            callback.onFailure(err);
        }
    }

    @Override
    public void onKeyInjectionStart() {
        if(callback!=null){
            callback.onKeyInjectionStarted();
        }
    }

    @Override
    public void onDeviceResponse(StringBuffer modulus, StringBuffer exponent, StringBuffer checkDigit, StringBuffer iccpiccBit) {

        // A new injector is made for each device response, and the previous reference is replaced.
        injector = new KeyInjector();

        KeyInjector.KeyInjectionListener injectionListener = new KeyInjector.KeyInjectionListener() {
            @Override
            public void onSuccess(KeyInjectionResponse response) {
                //Some cleanup
                injector = null;
                if(response!=null){
                    // A null or empty key list counts as missing files and is reported as reader
                    // error 2001.
                    if(response.getKeys()==null||response.getKeys().size()==0){
                        reportMissingFiles();
                        return;
                    }else{
                        try {
                            // Only the first entry is used, and it must be a MerchantInfo.
                            String hsmCertificate = ((MerchantInfo) response.getKeys().get(0)).getHsmCertificate();
                            String kbpkRsa = ((MerchantInfo) response.getKeys().get(0)).getKbpkRsa();
                            String kbpkRsaSignature = ((MerchantInfo) response.getKeys().get(0)).getKbpkRsaSignature();
                            String dukptPinTr31 = ((MerchantInfo) response.getKeys().get(0)).getDukptPinTr31();
                            String dukptPinIksn = ((MerchantInfo) response.getKeys().get(0)).getDukptPinIksn();
                            String dukptSredTr31 = ((MerchantInfo) response.getKeys().get(0)).getDukptSredTr31();
                            String dukptSredIksn = ((MerchantInfo) response.getKeys().get(0)).getDukptSredIksn();
                            // All seven load files must be non-null; otherwise the reader
                            // gets error 2001 and the caller gets external 45008.
                            if(hsmCertificate!=null&&kbpkRsa!=null&&kbpkRsaSignature!=null&&dukptPinTr31!=null&&dukptPinIksn!=null&&dukptSredTr31!=null&&dukptSredIksn!=null){
                                // A null last argument tells the service the files are valid.
                                service.onServerResponse(hsmCertificate,kbpkRsa,kbpkRsaSignature,dukptPinTr31,dukptPinIksn,dukptSredTr31,dukptSredIksn,null);
                            }else{
                                MIURAError miuraError = new MIURAError();
                                miuraError.setErrorCode(2001);

                                miuraError.setErrorMessage("The required files are not found in the device. Try factory reset.");
                                service.onServerResponse(null,null,null,null,null,null,null,miuraError);

                                ErrorHolder err = new ErrorHolder();
                                err.setInternalErrorMessage(response.getErrorMessage());
                                // A missing or non-numeric response code maps to internal error 0.
                                err.setInternalError(ResponseCodes.parseCode(response.getResponseCode()));
                                err.setExternalError(45008);
                                callback.onFailure(err);
                            }
                        } catch (IndexOutOfBoundsException e) {
                            reportMissingFiles();
                        }

                    }
                }
            }

            @Override
            public void onError(ErrorHolder err) {
                injector = null;
                // The server's internal code and message are copied into a MIURAError for the
                // reader; the caller gets the original holder.
                MIURAError miuraError = new MIURAError();
                miuraError.setErrorCode(err.getInternalError());
                miuraError.setErrorMessage(err.getInternalErrorMessage());
                service.onServerResponse(null,null,null,null,null,null,null,miuraError);
                callback.onFailure(err);
            }
        };

        BigInteger mod = null;
        BigInteger exp = null;
        BigInteger check = null;
        BigInteger iccpicc = null;


        try {
            // Radix 16 parsing. toByteArray gives two's complement, so "FF" becomes {0x00, 0xFF}
            // and "0012" becomes {0x12}.
            mod = new BigInteger(modulus.toString(),16);
            exp = new BigInteger(exponent.toString(),16);
            check = new BigInteger(checkDigit.toString(),16);
            iccpicc = new BigInteger(iccpiccBit.toString(),16);

            byte [] encryptedModulus = mod.toByteArray();
            byte [] encryptedExponent= exp.toByteArray();
            byte [] encryptedCheckDigit = check.toByteArray();
            byte [] encryptediccpicc = iccpicc.toByteArray();

            // With Base64.DEFAULT, Android wraps lines at 76 characters and ends the output with a
            // newline.
            String modulusString = Base64.encodeToString(encryptedModulus, Base64.DEFAULT);
            String exponentString =  Base64.encodeToString(encryptedExponent, Base64.DEFAULT);
            String checkDigitString =  Base64.encodeToString(encryptedCheckDigit, Base64.DEFAULT);
            String iccpiccString =  Base64.encodeToString(encryptediccpicc, Base64.DEFAULT);

            injector.setKeyData(modulusString,exponentString,checkDigitString,iccpiccString);
            // setKeyData must come before start, because start sends the request using that data.
            injector.start(injectionListener);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reader gets error 2001 first, then the caller is told through ErrorFactory.
     */
    private void reportMissingFiles(){
        MIURAError miuraError = new MIURAError();
        miuraError.setErrorCode(2001);

        miuraError.setErrorMessage("The required files are not found in the device. Try factory reset.");
        service.onServerResponse(null,null,null,null,null,null,null,miuraError);

        callback.onFailure(ErrorFactory.create("The required files are not found in the device. Try factory reset.", 2001, 45006));
    }

    @Override
    public void onProgress(float percentage) {
        if(callback!=null){
            callback.onKeyInjectionProgress(percentage);
        }
    }

    @Override
    public void onComplete() {
        LogUtil.logWithTag(tag,"Key injection complete!");

        // The service is closed before the caller hears of completion.
        if(service!=null){
            service.closeRemoteKeyInjectionService();
        }
        callback.onKeyInjectionComplete();
    }


    /**
     * Passes raw bytes from the reader to the service; start must have created the service first.
     */
    public void forwardData(byte [] data) {
        service.onDataReceived(data);
    }

    /**
     * Callback the handler reports to; the handler's own code calls every method except
     * onDeviceUnavailable.
     */
    public interface KeyInjectionCallback{

        void onKeyInjectionStarted();

        void onKeyInjectionProgress(float progress);

        void onKeyInjectionComplete();

        void onFailure(ErrorHolder errorHolder);

        void onDeviceUnavailable();

    }
}
