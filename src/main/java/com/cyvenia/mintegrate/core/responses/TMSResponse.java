/*
 * Holds lists of CardDetails under string keys; the LinkedHashMap keeps keys in insertion order,
 * and getData returns that live map.
 */
package com.cyvenia.mintegrate.core.responses;

import com.cyvenia.mintegrate.core.models.CardDetails;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TMSResponse extends BaseResponse {

    private Map<String, List<CardDetails>> data = new LinkedHashMap<String, List<CardDetails>>();

    public Map<String, List<CardDetails>> getData() {
        return data;
    }
}
