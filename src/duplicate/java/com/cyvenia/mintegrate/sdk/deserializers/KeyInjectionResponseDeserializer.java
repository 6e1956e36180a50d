/*
 * Converts a key-injection JSON reply into a KeyInjectionResponse for Gson. deserialize forwards
 * to parseResponse, which copies the response code and the optional error message. When a
 * loadFiles object is present, it builds a single MerchantInfo from seven of its fields.
 * decodeBase64Value converts each field from Base64 to HexUtil text before it is stored, and the
 * lone MerchantInfo is wrapped in a one-element list.
 */
package com.cyvenia.mintegrate.sdk.deserializers;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.sdk.dto.KeyInjectionResponse;
import com.cyvenia.mintegrate.sdk.dto.MerchantInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class KeyInjectionResponseDeserializer implements JsonDeserializer<KeyInjectionResponse> {
    public KeyInjectionResponseDeserializer () {}
    public KeyInjectionResponse parseResponse (final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        final KeyInjectionResponse keyInjectionResponse = new KeyInjectionResponse();
        final JsonObject jsonObject = json.getAsJsonObject();

        // Both responseCode and errorMessage must be present, because JsonObject.get returns null
        // for a missing key. An explicit JSON null errorMessage is skipped.
        keyInjectionResponse.setResponseCode(jsonObject.get("responseCode").getAsString());
        if(!jsonObject.get("errorMessage").isJsonNull()){
            keyInjectionResponse.setErrorMessage(jsonObject.get("errorMessage").getAsString());
        }

        if(jsonObject.has("loadFiles") && !jsonObject.get("loadFiles").isJsonNull()){
            JsonObject tempObject = jsonObject.get("loadFiles").getAsJsonObject();
            if(tempObject != null){
                ArrayList<MerchantInfo> merchants = new ArrayList<>();
                MerchantInfo merchantInfo = new MerchantInfo();
                // All seven keys must exist with string values; any missing key throws, and
                // setLoadFiles is then never reached.
                merchantInfo.setDukptPinTr31(decodeBase64Value(tempObject.get("dukpt_pin_0001_tr31").getAsString()));
                merchantInfo.setDukptPinIksn(decodeBase64Value(tempObject.get("dukpt_pin_iksn_0001_txt").getAsString()));
                merchantInfo.setDukptSredTr31(decodeBase64Value(tempObject.get("dukpt_sred_0001_tr31").getAsString()));
                merchantInfo.setDukptSredIksn(decodeBase64Value(tempObject.get("dukpt_sred_iksn_0001_txt").getAsString()));
                merchantInfo.setHsmCrt(decodeBase64Value(tempObject.get("hsm_crt").getAsString()));
                merchantInfo.setKbpkRsa(decodeBase64Value(tempObject.get("kbpk_0001_rsa").getAsString()));
                merchantInfo.setKbpkRsaSig(decodeBase64Value(tempObject.get("kbpk_0001_rsa_sig").getAsString()));
                merchants.add(merchantInfo);
                keyInjectionResponse.setLoadFiles(merchants);
            }
        }
        return keyInjectionResponse;
    }

    /**
     * Decodes in Base64.DEFAULT mode and hex-encodes the raw bytes with HexUtil. A null input
     * fails on getBytes, and malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public String decodeBase64Value (final String string) {
        return HexUtil.encode(Base64.decode(string.getBytes(), Base64.DEFAULT));
    }

    /**
     * Gson's entry point; parseResponse does all the work and does not use type or context.
     */
    @Override
    public KeyInjectionResponse deserialize (final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        return parseResponse(json, type, context);
    }
}
