/*
 * Gson deserializer that builds a TMSResponse from a response code, an optional error message and
 * an optional data array. Each data element is a group with an optional type and a required files
 * array. Every file becomes a CardDetails tagged with its group's type, and the group's file list
 * is stored in the result's data under that type.
 */
package com.cyvenia.mintegrate.sdk.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cyvenia.mintegrate.core.models.CardDetails;
import com.cyvenia.mintegrate.core.responses.TMSResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TmsResponseDeserializer implements JsonDeserializer<TMSResponse> {
    @Override
    public TMSResponse deserialize(JsonElement json, Type typeOfT,
                                   JsonDeserializationContext context) throws JsonParseException {

        return parse(json, typeOfT, context);
    }

    public TMSResponse parse(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jobject = json.getAsJsonObject();
        TMSResponse result = new TMSResponse();

        result.setResponseCode(jobject.get("responseCode").getAsString());

        // Unlike the other response parsers, here the errorMessage key may be absent as well as
        // null.
        if (jobject.has("errorMessage") && !jobject.get("errorMessage").isJsonNull()) {
            result.setErrorMessage(jobject.get("errorMessage").getAsString());
        }

        if (jobject.has("data") && !jobject.get("data").isJsonNull()) {
            JsonArray jarray1 = jobject.get("data").getAsJsonArray();
            for (int i = 0; i < jarray1.size(); i++) {
                JsonObject jobj = jarray1.get(i).getAsJsonObject();
                // A group without a type is filed under the empty string key, and its files get an
                // empty file type.
                String cardType = "";
                if (jobj.has("type") && !jobj.get("type").isJsonNull()) {
                    cardType = jobj.get("type").getAsString();
                }

                // The files member is required in every group and must be an array.
                JsonArray jarray = jobj.get("files").getAsJsonArray();
                List<CardDetails> files = new ArrayList<>();
                for(int j = 0; j < jarray.size(); j++){
                    JsonObject key = jarray.get(j).getAsJsonObject();
                    CardDetails file = new CardDetails();
                    file.setFileType(cardType);
                    // fileName, fileVersion and url are required for each file, while mac is
                    // optional and left unset when missing or null.
                    file.setFileName(key.get("fileName").getAsString());
                    file.setFileVersion(key.get("fileVersion").getAsString());
                    file.setUrl(key.get("url").getAsString());

                    if(key.has("mac") && !key.get("mac").isJsonNull()){
                        file.setMac(key.get("mac").getAsString());
                    }
                    files.add(file);
                }
                // If the data is a Map, a later group with the same type replaces the earlier
                // group's list.
                result.getData().put(cardType,files);
            }
        }

        return result;
    }
}
