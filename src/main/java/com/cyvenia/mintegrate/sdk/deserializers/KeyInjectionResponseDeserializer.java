/*
 * Gson deserializer that turns a key injection JSON response into a KeyInjectionResponse;
 * deserialize simply hands off to parse. The response code is always copied and the error message
 * only when it is not JSON null. When a non-null loadFiles object is present, seven Base64 text
 * fields are each turned into hex text through decodeField and packed into one MerchantInfo, which
 * is stored as a one-element key list. Without loadFiles the keys are never set on the result.
 */
package com.cyvenia.mintegrate.sdk.deserializers;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.core.responses.KeyInjectionResponse;
import com.cyvenia.mintegrate.sdk.dto.MerchantInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class KeyInjectionResponseDeserializer implements
        JsonDeserializer<KeyInjectionResponse> {

    @Override
    public KeyInjectionResponse deserialize(JsonElement json, Type typeOfT,
                                           JsonDeserializationContext context) throws JsonParseException {

        return parse(json, typeOfT, context);
    }

    /**
     * Decodes Base64 with the default Android flags, then renders the raw bytes as hex text; for
     * example "AQI=" decodes to the bytes 01 02, and their hex form is returned. A null argument
     * throws at getBytes.
     */
    public String decodeField(String encoded){
        byte[] decodedBytes = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
        return HexUtil.toHexString(decodedBytes);
    }

    public KeyInjectionResponse parse(JsonElement json, Type typeOfT,
                                         JsonDeserializationContext context) throws JsonParseException {
        KeyInjectionResponse result = new KeyInjectionResponse();
        JsonObject jobject = json.getAsJsonObject();



        // The responseCode member is required, because get returns null for a missing key and
        // getAsString would then throw.
        result.setResponseCode(jobject.get("responseCode").getAsString());


        // The errorMessage key must exist but may be JSON null; only a non-null value is copied.
        if (!jobject.get("errorMessage").isJsonNull()) {
            result.setErrorMessage(jobject.get("errorMessage").getAsString());
        }

        // Both a missing key and an explicit JSON null skip key parsing, leaving the result
        // without keys.
        if (jobject.has("loadFiles") && !jobject.get("loadFiles").isJsonNull()) {
            JsonObject jo = jobject.get("loadFiles").getAsJsonObject();
            if(jo != null) {

                List<MerchantInfo> keys = new ArrayList<>();

                // Each of the seven loadFiles members must be present and non-null, since none is
                // checked before getAsString.
                String dukpt_pin_0001_tr31 = jo.get("dukpt_pin_0001_tr31").getAsString();
                String dukpt_pin_0001_tr31_d = decodeField(dukpt_pin_0001_tr31);

                String dukpt_pin_iksn_0001_txt = jo.get("dukpt_pin_iksn_0001_txt").getAsString();
                String dukpt_pin_iksn_0001_txt_d = decodeField(dukpt_pin_iksn_0001_txt);

                String dukpt_sred_0001_tr31 = jo.get("dukpt_sred_0001_tr31").getAsString();
                String dukpt_sred_0001_tr31_d = decodeField(dukpt_sred_0001_tr31);

                String dukpt_sred_iksn_0001_txt = jo.get("dukpt_sred_iksn_0001_txt").getAsString();
                String dukpt_sred_iksn_0001_txt_d = decodeField(dukpt_sred_iksn_0001_txt);

                String hsm_crt = jo.get("hsm_crt").getAsString();
                String hsm_crt_d = decodeField(hsm_crt);

                String kbpk_0001_rsa = jo.get("kbpk_0001_rsa").getAsString();
                String kbpk_0001_rsa_d = decodeField(kbpk_0001_rsa);

                String kbpk_0001_rsa_sig = jo.get("kbpk_0001_rsa_sig").getAsString();
                String kbpk_0001_rsa_sig_d = decodeField(kbpk_0001_rsa_sig);

                // All decoded values go into a single MerchantInfo, so the key list always has
                // exactly one entry when set.
                MerchantInfo mi = new MerchantInfo();
                mi.setDukptPinTr31(dukpt_pin_0001_tr31_d);
                mi.setDukptPinIksn(dukpt_pin_iksn_0001_txt_d);
                mi.setDukptSredTr31(dukpt_sred_0001_tr31_d);
                mi.setDukptSredIksn(dukpt_sred_iksn_0001_txt_d);
                mi.setHsmCertificate(hsm_crt_d);
                mi.setKbpkRsa(kbpk_0001_rsa_d);
                mi.setKbpkRsaSignature(kbpk_0001_rsa_sig_d);
                keys.add(mi);
                result.setKeys(keys);
            }

        }

        return result;
    }
}
