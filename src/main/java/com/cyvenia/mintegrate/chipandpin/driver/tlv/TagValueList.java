package com.cyvenia.mintegrate.chipandpin.driver.tlv;

import java.util.ArrayList;

/**
 * A parsed reply template: its type (the first data byte) and the flat list of tags and values,
 * {@code [templateTag, templateValue, tag1, value1, ...]}, children following their parent.
 */
public class TagValueList {

    public enum TemplateType {
        E0, E1, E2, E3, E4, E5, E6, EE, SIX_F
    }

    protected TemplateType templateType;

    protected ArrayList<String> tagValues;

    /**
     * The template type, or null when the first byte was none of the known templates.
     */
    public TemplateType getTemplateType() {
        return templateType;
    }

    public ArrayList<String> getTagValuePairs() {
        return tagValues;
    }

    public ArrayList<String> getValues() {
        return tagValues;
    }

    public ArrayList<String> getTagValues() {
        return tagValues;
    }
}
