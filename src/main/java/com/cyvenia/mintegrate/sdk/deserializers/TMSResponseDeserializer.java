/*
 * Turns a TMS reply into a TMSResponse. parseResponse copies the response code and optional error.
 * Then, for each entry in the data array, it stores that entry's files under the entry's type in
 * the response's data map, each file as a CardDetails. A missing or null data key leaves the map
 * as TMSResponse created it.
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

public class TMSResponseDeserializer implements JsonDeserializer<TMSResponse> {

    public TMSResponse parseResponse (final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException{
        final JsonObject jsonObject = json.getAsJsonObject();
        TMSResponse response = new TMSResponse();
        response.setResponseCode(jsonObject.get("responseCode").getAsString());
        if(jsonObject.has("errorMessage") && !jsonObject.get("errorMessage").isJsonNull()) {
            response.setErrorMessage(jsonObject.get("errorMessage").getAsString());
        }


        if(jsonObject.has("data") && !jsonObject.get("data").isJsonNull()) {
            JsonArray tmsFileList = jsonObject.get("data").getAsJsonArray();
            for(int fileIndex=0;fileIndex < tmsFileList.size(); fileIndex++) {
                JsonObject tmsFileObject = tmsFileList.get(fileIndex).getAsJsonObject();
                // Entries with a missing or null type all fall back to this same default key.
                String fileType = "";
                if(tmsFileObject.has("type") && !tmsFileObject.get("type").isJsonNull()) {
                     fileType = tmsFileObject.get("type").getAsString();
                }
                // files is required, and each file needs fileName, fileVersion and url; a missing
                // one throws, because get returns null.
                JsonArray tmsFileArray = tmsFileObject.get("files").getAsJsonArray();
                List<CardDetails> files = new ArrayList<CardDetails>();
                for(int fileNameIndex=0;fileNameIndex<tmsFileArray.size();fileNameIndex++){
                    JsonObject fileObject = tmsFileArray.get(fileNameIndex).getAsJsonObject();
                    CardDetails file = new CardDetails();
                    // Each CardDetails entry holds code = type, label = file name, value = version and
                    // detail = URL.
                    file.setCode(fileType);
                    file.setLabel(fileObject.get("fileName").getAsString());
                    file.setValue(fileObject.get("fileVersion").getAsString());
                    file.setDetail(fileObject.get("url").getAsString());
                    files.add(file);
                }
                // put replaces any earlier list under the same type, so when two entries share a
                // type only the later one's files are kept. An empty files array stores an empty
                // list.
                response.getData().put(fileType,files);
            }
        }

        return response;
    }

    /**
     * Gson's entry point; parseResponse does all the work.
     */
    @Override
    public TMSResponse deserialize (final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        return parseResponse(json, type, context);
    }
}
