package com.cyvenia.mintegrate.chipandpin.driver.request;

/**
 * Payload of a request: a length token, the data and an optional trailer, all held as hex strings.
 */
public class TlvElement {

    private String length;

    private String data;

    private String trailer;

    /**
     * Getter for the data field.
     *
     * @return The data field.
     */
    public String getData() {
        return this.data;
    }

    /**
     * Setter for the data field.
     *
     * @param data Data.
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * Getter for the trailer field.
     *
     * @return The trailer field.
     */
    public String getTrailer() {
        return trailer;
    }

    /**
     * Setter for the trailer field.
     *
     * @param trailer Hex token appended after the data.
     */
    public void setTrailer(String trailer) {
        this.trailer = trailer;
    }

    /**
     * Size in hex characters of length, data and trailer, as {@link #getSize()}.
     *
     * @return Size.
     */
    public int getLength() {
        return getSize();
    }

    /**
     * Setter for the length field.
     *
     * @param length Length.
     */
    public void setLength(String length) {
        this.length = length;
    }

    /**
     * Setter for the length field (Lc).
     */
    public void setLc(String lc) {
        setLength(lc);
    }

    /**
     * Setter for the trailer field (Le).
     */
    public void setLe(String le) {
        setTrailer(le);
    }

    public int getHexLength() {
        return getSize();
    }

    public String toHexString() {
        return toHex();
    }

    /**
     * Converts the data contained in this object into a hex string.
     *
     * @return Hex value.
     */
    public String toHex() {
        StringBuffer sb = new StringBuffer();
        // Length and data are written only as a pair; if either is null both are left out, but the
        // trailer can still be written alone.
        if (this.length != null && this.getData() != null) {
            sb.append(this.length + this.getData());
        }
        if (this.getTrailer() != null) {
            sb.append(this.getTrailer());
        }
        String s = null;
        // Returns null rather than an empty string when nothing was set, so callers must check for
        // null.
        if (sb.length() > 0) {
            s = sb.toString();
        }
        return s;
    }

    /**
     * Returns the size of this object.
     *
     * @return Size.
     */
    public int getSize() {
        int size = 0;
        if (this.getData() != null) {
            // Counts hex characters, not bytes; a non-null data with a null length throws a
            // NullPointerException here.
            size = this.getData().length() + this.length.length();
        }
        if (this.getTrailer() != null) {
            size = size + this.getTrailer().length();
        }
        return size;
    }
}
