/*
 * Holds the MerchantInfo entries of a key injection reply; getKeys and getLoadFiles return the
 * same list object, and setKeys replaces it.
 */
package com.cyvenia.mintegrate.core.responses;

import com.cyvenia.mintegrate.sdk.dto.MerchantInfo;

import java.util.ArrayList;
import java.util.List;

public class KeyInjectionResponse extends BaseResponse {

    private List<MerchantInfo> keys = new ArrayList<MerchantInfo>();

    public List<MerchantInfo> getKeys() {
        return keys;
    }

    public void setKeys(List<MerchantInfo> keys) {
        this.keys = keys;
    }

    /**
     * The same list as getKeys.
     */
    public List<MerchantInfo> getLoadFiles() {
        return getKeys();
    }
}
