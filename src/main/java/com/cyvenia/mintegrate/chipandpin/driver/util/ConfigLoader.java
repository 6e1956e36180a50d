/*
 * Parses an account selection configuration with Gson, using AccountSelectionDeserializer for the
 * top-level type, and reports the outcome through a listener. The boolean argument picks the
 * source: true reads the built-in text from AccountSelectionJsonSource through a lenient
 * JsonReader, and false reads the file at the given path. Parsing runs synchronously on the
 * caller's thread, and both callbacks fire from inside loadConfig.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.parser.AccountSelectionDeserializer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

/**
 * Description: Use to load config message to find EFTPOS information
 */

public class ConfigLoader {

    private ConfigLoadListener listener;

    public interface ConfigLoadListener {
        void onConfigLoaded(AccountSelectionConfig result);

        void onConfigError(MIURAError error);
    }

    public ConfigLoader(ConfigLoadListener cllistener) {
        super();
        this.listener = cllistener;
    }


    /**
     * context is not read. Only an IOException, including FileNotFoundException for a missing
     * path, reaches onConfigError with code 2012. Gson's parse errors are runtime exceptions, so
     * they propagate to the caller instead.
     */
    public void loadConfig(Context context, String accountSelectionFileLocation, boolean isReadFromOnlineResource) {
        Reader reader = null;
        AccountSelectionConfig result = null;

        GsonBuilder gsonb = new GsonBuilder();
        gsonb.registerTypeAdapter(AccountSelectionConfig.class, new AccountSelectionDeserializer());
        Gson gson = gsonb.create();

        try {
            if (isReadFromOnlineResource) {
                reader = new StringReader(AccountSelectionJsonSource.getAccountSelectionJson());
                JsonReader jreader = new JsonReader(reader);
                jreader.setLenient(true);
                result = gson.fromJson(jreader,
                        AccountSelectionConfig.class);
            } else {
                FileInputStream in = new FileInputStream(accountSelectionFileLocation);
                reader = new BufferedReader(new InputStreamReader(in));
                result = gson.fromJson(reader,
                        AccountSelectionConfig.class);
            }
            reader.close();


            // The listener is optional; with none set, the parsed result is dropped.
            if (listener != null) {
                listener.onConfigLoaded(result);
            }
        } catch (IOException fileException) {
            fileException.printStackTrace();
            if (listener != null) {
                MIURAError error = new MIURAError();
                error.setErrorCode(2012);
                error.setErrorMessage("Invalid file contents.");
                listener.onConfigError(error);
            }
        }

    }

}
