package com.cyvenia.mintegrate.core.models;

/**
 * A plain holder with no Parcelable support and no checks. Any field may be null, and the strings
 * are kept in whatever format the caller supplies.
 */
public class CardDetails {
    /**
     * The name of the file
     */

    private String fileName;
    private String fileType;
    private String fileVersion;
    /**
     * The file's download URL, relative to the TMS URL
     */
    private String url;
    /**
     * The MAC of the file
     */
    private String mac;
    private String localPath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * As a TMS file entry: the label is the file name.
     */
    public String getLabel() {
        return getFileName();
    }

    public void setLabel(String label) {
        setFileName(label);
    }

    /**
     * As a TMS file entry: the code is the file type.
     */
    public String getCode() {
        return getFileType();
    }

    public void setCode(String code) {
        setFileType(code);
    }

    /**
     * As a TMS file entry: the value is the file version.
     */
    public void setValue(String value) {
        setFileVersion(value);
    }

    /**
     * As a TMS file entry: the detail is the file URL.
     */
    public String getDetail() {
        return getUrl();
    }

    public void setDetail(String detail) {
        setUrl(detail);
    }
}
