package com.cyvenia.mintegrate.chipandpin.driver.request;

import com.cyvenia.mintegrate.chipandpin.driver.dto.AccountSelectionConfig;

import java.util.ArrayList;

/**
 * @brief Class used to capture data to be sent to MIURA device for full payment process.
 *
 */
public class MIURAPaymentRequest {

	private String amount;
	private boolean refund;
	private boolean contactlessSupported;
	private boolean offlineMode;
	private boolean eftposSupported;
	private String countryCode;
	private boolean deviceHandleAppSelection;
	/**
	 * Defaults to all modes, so chip and contactless are both on unless changed.
	 */
	private PaymentMode paymentMode = PaymentMode.MIURA_PAYMENT_MODE_ALL;
	private boolean pinBypassSupported;
	private boolean isVoid;
	private boolean forceOnlinePinForCredit;
	private ArrayList<String> pureEFTPOSAids;
	private AccountSelectionConfig accountSelectionConfig;

    /**
     *
     * @return The amount of the transaction.
     */
    public String getAmount() { return amount; }
    /**
     * Kept as given; no format or range is checked here.
     */
    public void setAmount(String anAmount) { amount = anAmount; }

    /**
     *
     * @return true if the transaction's value is to be refunded, false otherwise
     */
	public boolean IsRefund() { return refund; }
	public boolean isRefund() { return refund; }
	public void setIsRefund(boolean aRefund) { refund = aRefund; }

    /**
     *
     * @return true if the transaction is to be contactless enabled. False otherwise.
     */
	public boolean IsContactlessSupported() { return contactlessSupported; }
	public boolean isContactlessSupported() { return contactlessSupported; }
	public void setIsContactlessSupported(boolean isContactlessSupported) { contactlessSupported = isContactlessSupported; }

    /**
     * @return true if the payment should be handled like an offline payment, false otherwise.
     */
	public boolean IsOfflineMode() { return offlineMode; }
	public boolean isOfflineMode() { return offlineMode; }
	public void setOfflineMode(boolean isOfflineMode) { offlineMode = isOfflineMode; }

    /**
     *
     * @return true if eftpos is supported
     */
	public boolean IsEFTPOSSupported() { return eftposSupported; }
	public boolean isEFTPOSSupported() { return eftposSupported; }
	public void setIsEFTPOSSupported(boolean isEFTPOSSupported) { eftposSupported = isEFTPOSSupported; }

    /**
     *
     * @return true if the device should handle selection of the card application
     */
	public boolean IsDeviceHandleApplicationSelection() { return deviceHandleAppSelection; }
	public boolean isDeviceHandleApplicationSelection() { return deviceHandleAppSelection; }
	/**
	 * The flag is stored as given and read back through IsDeviceHandleApplicationSelection.
	 */
	public void setShouldDeviceHandleApplicationSelection(boolean shouldDeviceHandleApplicationSelection) { deviceHandleAppSelection = shouldDeviceHandleApplicationSelection; }

    /**
     *
     * @param aPaymentMode - The payment modes to be supported for the transaction.
     *                     This can be one of:
     *                      MIURA_PAYMENT_MODE_NONE,
     *                      MIURA_PAYMENT_MODE_CHIP,
     *                      MIURA_PAYMENT_MODE_CONTACTLESS,
     *                      MIURA_PAYMENT_MODE_ALL
     */ 
	public void setPaymentMode(PaymentMode aPaymentMode) { paymentMode = aPaymentMode; }
	public PaymentMode getPaymentMode() { return paymentMode; }

    /**
     *
     * @return The country code for the geographical location that the payment is being processed in in string format.
     */
	public String getCountryCode() { return countryCode; }
	public void setCountryCode(String code) { countryCode = code; }

    /**
     *
     * @return true if the device is sending the request with pin bypass.
     */
    public boolean isPinBypassSupported() { return pinBypassSupported; }
    public void setPinBypassSupported(boolean aPinBypassSupported) { pinBypassSupported = aPinBypassSupported; }

    /**
     *
     * @return true if the transaction voids an earlier payment.
     */
	public boolean isVoid() { return isVoid; }
	public void setIsVoid(boolean aVoid) { isVoid = aVoid; }

    /**
     *
     * @return true if a credit account must always be verified with an online PIN.
     */
	public boolean isForceOnlinePinForCredit() { return forceOnlinePinForCredit; }
	public void setForceOnlinePinForCredit(boolean aForceOnlinePinForCredit) { forceOnlinePinForCredit = aForceOnlinePinForCredit; }

    /**
     *
     * @return The AIDs of pure EFTPOS applications.
     */
	public ArrayList<String> getPureEFTPOSAids() { return pureEFTPOSAids; }
	public void setPureEFTPOSAids(ArrayList<String> aids) { pureEFTPOSAids = aids; }

    /**
     *
     * @return The account selection configuration for EFTPOS cards.
     */
	public AccountSelectionConfig getAccountSelectionConfig() { return accountSelectionConfig; }
	public void setAccountSelectionConfig(AccountSelectionConfig config) { accountSelectionConfig = config; }

	/**
	 * Declaration order fixes the ordinal values, so reordering changes any ordinal-based use.
	 */
	public enum PaymentMode {

		MIURA_PAYMENT_MODE_CHIP,            // supports chip payments only.
        MIURA_PAYMENT_MODE_CONTACTLESS,     // supports contactless payments only
        MIURA_PAYMENT_MODE_ALL,             // supports chip and contactless payments
        MIURA_PAYMENT_MODE_NONE;            // supports no payment mode

        /**
         * Returns a copy of the enum values array.
         * @return A copy of the enum values
         */
		public static PaymentMode[] copyValues() {
            // values() returns a new array on each call, so callers may change the result without
            // affecting the enum.
            return values().clone();
        }

        /**
         * Looks up by exact constant name. Enum.valueOf throws IllegalArgumentException on an
         * unknown name and NullPointerException on null.
         */
        public static PaymentMode fromName(String name)
        {
            return Enum.valueOf(PaymentMode.class, name);
        }
	}
}
