package com.cyvenia.mintegrate.android.printer;

/**
 * A paired printer offered for selection: its Bluetooth name (the model) and MAC address.
 */
public class PrinterInfo {

    /**
     * Both fields are null until set.
     */
    private String printerModel;
    private String printerAddress;

    public String getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }

    public String getPrinterAddress() {
        return printerAddress;
    }

    public void setPrinterAddress(String printerAddress) {
        this.printerAddress = printerAddress;
    }
}
