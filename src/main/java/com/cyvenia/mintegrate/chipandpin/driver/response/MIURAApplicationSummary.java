package com.cyvenia.mintegrate.chipandpin.driver.response;

/**
 * One application on the card: its AID (hex) and label (text).
 */
public class MIURAApplicationSummary {

    private String applicationId;
    private String applicationLabel;

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * No check is made: both fields are stored as given and stay null until set.
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }
}
