package com.cyvenia.mintegrate.chipandpin.driver.request;

/**
 * Four-field command header whose fields are concatenated in a fixed order to form the hex header.
 */
public class CommandHeader {

    /**
     * Command group.
     */
    private String group;

    /**
     * Command within the group.
     */
    private String subCode;

    /**
     * First command parameter.
     */
    private String param1;

    /**
     * Second command parameter.
     */
    private String param2;

    /**
     * Getter for the group field.
     *
     * @return The group field.
     */
    public String getGroup() {
        return this.group;
    }

    /**
     * Setter for the group field.
     *
     * @param group Category.
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Getter for the subCode field.
     *
     * @return The subCode field.
     */
    public String getSubCode() {
        return this.subCode;
    }

    /**
     * Setter for the subCode field.
     *
     * @param subCode SubCode.
     */
    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    /**
     * Getter for the param1 field.
     *
     * @return The param1 field.
     */
    public String getParam1() {
        return this.param1;
    }

    /**
     * Setter for the param1 field.
     *
     * @param param1 Param1.
     */
    public void setParam1(String param1) {
        this.param1 = param1;
    }

    /**
     * Getter for the param2 field.
     *
     * @return The param2 field.
     */
    public String getParam2() {
        return this.param2;
    }

    /**
     * Setter for the param2 field.
     *
     * @param param2 Param2.
     */
    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public void setCla(String cla) {
        setGroup(cla);
    }

    public void setIns(String ins) {
        setSubCode(ins);
    }

    public void setP1(String p1) {
        setParam1(p1);
    }

    public void setP2(String p2) {
        setParam2(p2);
    }

    public String toHexString() {
        return toHex();
    }

    public int getHexLength() {
        return getLength();
    }

    /**
     * Converts the data contained in this object into a hex string.
     *
     * @return Header as a hex value.
     */
    public String toHex() {
        // Group, subCode, param1 and param2 must be sent in this order; a null field becomes the
        // text "null" in the output.
        return this.getGroup() + this.getSubCode() + this.getParam1() +
                this.getParam2();
    }

    /**
     * Returns the size of this object.
     *
     * @return Length.
     */
    public int getLength() {
        // Size in hex characters; callers halve it for bytes, so four two-digit fields give 8,
        // which is 4 bytes. Every field must be set or this throws.
        return this.getGroup().length() + this.getSubCode().length() +
                this.getParam1().length() + this.getParam2().length();
    }
}
