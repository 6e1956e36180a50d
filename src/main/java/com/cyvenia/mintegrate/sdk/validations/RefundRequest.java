package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.models.ReceiptDetails;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

import org.json.JSONObject;

public class RefundRequest extends PurchaseRequest {

	//region PROPERTIES

    /**
     * Void operation properties
     */
	private boolean voidRequested = false;
    private boolean voidEnabled = false;

    /**
     * Reference of the original transaction.
     */
    private String transactionReference;

    /**
     * Should a merchant signature be required
     */
    private boolean merchantSignatureRequired;

    /**
     * Merchant signature image data
     */
    private String merchantSignatureImage;

	//endregion
	
	//region INIT

    /**
     * Default constructor
     * @see #RefundRequest()
     * @see PurchaseRequest#PurchaseRequest(String)
     */
    public RefundRequest() {
        super("/payments/submitRefund/v3");

        // Find the gateway configuration in the registry
        ReceiptDetails gatewayConfig = GatewayConfigRegistry.getInstance().getConfig(SessionStore.getRegionCode());
        merchantSignatureRequired = gatewayConfig != null && gatewayConfig.isMerchantSignatureRequired();
    }

	//endregion
	
	// region PROPERTY Getters/Setters

    public boolean isVoidRequested() {
        return this.voidRequested;
    }

    public void setVoidRequested(boolean voidRequested) {
        this.voidRequested = voidRequested;
    }

    public void setVoidEnabled(boolean voidEnabled) {
        this.voidEnabled = voidEnabled;

        // Use the void path if void is enabled
        if (voidEnabled) {
            setPath("/payments/submitVoid");
        }
    }

    public String getMerchantSignatureImage() {
        return this.merchantSignatureImage;
    }

    public void setMerchantSignatureImage(String value) {
        merchantSignatureImage = value;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(String value) {
        transactionReference = value;
    }
    //endregion

    // region HELPER Methods

    @Override
    protected JSONObject buildRequestBody() {
        // Adds the refund fields on top of the purchase body; any exception returns null instead
        // of a body.
        JSONObject object = super.buildRequestBody();
        try {
            object.put("transactionReference", getTransactionReference());

            // The signature image is sent only when the registry entry was found and approved.
            if (merchantSignatureRequired) {
                object.put("merchantSignatureImage", getMerchantSignatureImage());
            }
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    //endregion
}
