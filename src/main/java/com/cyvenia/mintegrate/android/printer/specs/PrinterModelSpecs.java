/*
 * Maps a printer model string, compared ignoring case, to fixed paper width, paper height and
 * buffer size values. Any model not listed gives 0 from every method, and a null model throws
 * NullPointerException because equalsIgnoreCase is called on it. All three methods keep the same
 * model list, so a new model needs a branch in each.
 */
package com.cyvenia.mintegrate.android.printer.specs;

public class PrinterModelSpecs {

    /**
     * Two of the listed models share every value, so "ZQ510" and "zq520" both give 500 here.
     */
    public static int getPaperWidth(String model) {

        if (model.equalsIgnoreCase("imz220")) {
            return 360;
        } else if (model.equalsIgnoreCase("zq510")) {
            return 500;
        } else if (model.equalsIgnoreCase("zq520")) {
            return 500;
        } else {
            return 0;
        }
    }

    public static int getPaperHeight(String model) {
        if (model.equalsIgnoreCase("imz220")) {
            return 875;
        } else if (model.equalsIgnoreCase("zq510")) {
            return 1215;
        } else if (model.equalsIgnoreCase("zq520")) {
            return 1215;
        } else {
            return 0;
        }
    }

    public static int getBufferSize(String model) {
        if (model.equalsIgnoreCase("imz220")) {
            return 20;
        } else if (model.equalsIgnoreCase("zq510")) {
            return 50;
        } else if (model.equalsIgnoreCase("zq520")) {
            return 50;
        } else {
            return 0;
        }
    }
}
