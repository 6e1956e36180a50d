package com.cyvenia.mintegrate.chipandpin.driver.tlv;

import java.util.ArrayList;

/**
 * Result of {@link TlvParser}: the class, data type and template of the first tag, and the flat
 * list of tags and values.
 */
public class ResponseData extends TagValueList {

    public enum TagClass {
        UNIVERSAL_CLASS, APPLICATION_CLASS, CONTEXT_SPECIFIC_CLASS, PRIVATE_CLASS
    }

    public enum DataType {
        PRIMITIVE_DATA_OBJECT, CONSTRUCTED_DATA_OBJECT
    }

    public enum ResponseCode {
        E0, E1, E2, E3, E4, E5, E6, EE, SIX_F
    }

    private TagClass tagClass;
    private DataType dataType;
    private ResponseCode responseCode;
    private String errorMessage;

    public void setTagClass(TagClass tagClass) {
        this.tagClass = tagClass;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Also sets the template type of the same name.
     */
    public void setResponseCode(ResponseCode responseCode) {
        this.responseCode = responseCode;
        this.templateType = responseCode == null ? null : TemplateType.valueOf(responseCode.name());
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public void setEntries(ArrayList<String> entries) {
        this.tagValues = entries;
    }

    public ArrayList<String> getTagValueList() {
        return tagValues;
    }

    public ArrayList<String> getTlvs() {
        return tagValues;
    }

    public ArrayList<String> getTokens() {
        return tagValues;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
