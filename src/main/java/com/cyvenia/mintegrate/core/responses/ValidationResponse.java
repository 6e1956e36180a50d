package com.cyvenia.mintegrate.core.responses;

/**
 * Response object that is passed back from the Mintegrate server to the SDK.
 */
public class ValidationResponse extends BaseResponse
{
    /**
     * Every URL field stays null until its setter is called; nothing here checks the format, so
     * callers must handle null and malformed values themselves.
     */
    private String serverUrl;
    private String forgotPinBankUrl;
    private String authServicesUrl;
    private String integratedServicesUrl;
    private String rkiUrl;
    /**
     * Each URL has its own field, so the server can point each service at a different host without
     * the others changing.
     */
    private String tmsUrl;
    private String cnpUrl;

    /**
     * @return String
     * The gateway url returned by the Mintegrate server.
     */
    public String getServerUrl()
    {
        return serverUrl;
    }

    /**
     * Sets the gateway url.
     *
     * @param serverUrl gateway url.
     */
    public void setServerUrl(String serverUrl)
    {
        this.serverUrl = serverUrl;
    }

    /**
     * @return String
     * The forgot pin bank url.
     */
    public String getForgotPinBankUrl()
    {
        return forgotPinBankUrl;
    }

    /**
     * Sets the forgot pin bank url.
     *
     * @param forgotPinBankUrl forgot pin bank url.
     */
    public void setForgotPinBankUrl(String forgotPinBankUrl)
    {
        this.forgotPinBankUrl = forgotPinBankUrl;
    }

    /**
     * @return String
     * The auth services url.
     */
    public String getAuthServicesUrl()
    {
        return authServicesUrl;
    }

    /**
     * Sets the auth services url.
     *
     * @param authServicesUrl auth services url.
     */
    public void setAuthServicesUrl(String authServicesUrl)
    {
        this.authServicesUrl = authServicesUrl;
    }

    /**
     * @return String
     * The integrated services url.
     */
    public String getIntegratedServicesUrl()
    {
        return integratedServicesUrl;
    }

    /**
     * Sets the integrated services url.
     *
     * @param integratedServicesUrl integrated services url.
     */
    public void setIntegratedServicesUrl(String integratedServicesUrl)
    {
        this.integratedServicesUrl = integratedServicesUrl;
    }

    /**
     * @return String
     * The RKI url.
     */
    public String getRkiUrl()
    {
        return rkiUrl;
    }

    /**
     * Sets the RKI url.
     *
     * @param rkiUrl RKI url.
     */
    public void setRkiUrl(String rkiUrl)
    {
        this.rkiUrl = rkiUrl;
    }

    /**
     * @return String
     * The TMS url.
     */
    public String getTmsUrl()
    {
        return tmsUrl;
    }

    /**
     * Sets the TMS url.
     *
     * @param tmsUrl tms url.
     */
    public void setTmsUrl(String tmsUrl)
    {
        this.tmsUrl = tmsUrl;
    }

    /**
     * @return String
     * The CNP url.
     */
    public String getCnpUrl()
    {
        return cnpUrl;
    }

    /**
     * Sets the CNP url.
     *
     * @param cnpUrl cnp url.
     */
    public void setCnpUrl(String cnpUrl)
    {
        this.cnpUrl = cnpUrl;
    }
}
