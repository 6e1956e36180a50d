package com.cyvenia.mintegrate.sdk.handlers;

/**
 * Describes one update file and its install flags. The flags combine into a status code.
 */
public class UpdateFile {

    private String fileName;
    private String fileType;
    private String version;
    private String url;
    private String path;
    private boolean mandatory = false;
    private boolean verified = false;
    private boolean installed = false;
    private boolean streamed = false;
    /**
     * Starts at zero and changes only through setRetryCount.
     */
    private int retryCount;
    private String checksum;
    private String signature;
    private String publicKey;
    private boolean legacyMode;
    /**
     * Enabled by default, unlike the other flags, which start false.
     */
    private boolean enabled = true;
    private String displayName;

    public UpdateFile(boolean legacyMode) {
        this.legacyMode = legacyMode;
    }

    String getFileName() {
        return fileName;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    String getFileType() {
        return fileType;
    }

    void setFileType(String fileType) {
        this.fileType = fileType;
    }

    String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isStreamed() {
        return streamed;
    }

    public void setStreamed(boolean streamed) {
        this.streamed = streamed;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    /**
     * Precedence is verified (005), then mandatory (004), then installed (006 only in legacy
     * mode). Everything else returns 003. For example, a file that is both mandatory and verified
     * returns 005.
     */
    public String getStatusCode() {
        if (isVerified()) {
            return "005";
        } else if (isMandatory()) {
            return "004";
        } else if (isInstalled()) {
            if(legacyMode) {
                return "006";
            }
            else {
                return "003";
            }
        }
        return "003";
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
