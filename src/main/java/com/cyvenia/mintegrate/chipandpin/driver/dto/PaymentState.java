/*
 * Holds the mutable flags and payment mode for one payment flow, read and written through plain
 * getters and setters with no checks between them. Every flag starts false, the ones without an
 * initializer by Java default, and paymentMode starts at MIURA_PAYMENT_MODE_NONE. PaymentFlowRules
 * writes eftposSelected into this object. It also exposes four public string constants, TAG_1 to
 * TAG_4.
 */
package com.cyvenia.mintegrate.chipandpin.driver.dto;

import com.cyvenia.mintegrate.chipandpin.driver.request.MIURAPaymentRequest;

/**
 * Contains information related to the payment flow.
 */
public class PaymentState {
	
	private boolean approved = false;
	/**
	 * No initializer, so false by Java default, the same as the explicitly initialized flags.
	 */
	private boolean cancelled;
	private boolean declined;
	private boolean signed = false;
	private boolean pinEntered = false;
	private boolean eftposSelected = false;
	private boolean refund;
	private boolean manualEntry = false;
	/**
	 * Starts at NONE rather than null, so getPaymentMode returns a non-null value unless a caller
	 * stores null.
	 */
	private MIURAPaymentRequest.PaymentMode paymentMode = MIURAPaymentRequest.PaymentMode.MIURA_PAYMENT_MODE_NONE;
	private boolean cashback = false;
	private boolean tipEntered = false;

	
    /**
     * Written in lower case, unlike the upper-case tag strings in Constants, so a String.equals
     * comparison between them is case-sensitive.
     */
    public final static String TAG_1 = "9f43";
    public final static String TAG_2 = "9f44";
    public final static String TAG_3 = "9f41";
    public final static String TAG_4 = "9f42";
    
	

	/**
	 * Did the payment get approved?
	 */
	public boolean getApproved() {
		return approved;
	}

	/**
	 * Setters store values as given, so approved, declined and cancelled can all be true at once.
	 */
	public void setApproved(boolean approved) {
		this.approved = approved;
	}
	
	/**
	 * Was the transaction cancelled?
	 */
	public boolean getCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	/**
	 * Was the transaction declined?
	 */
	public boolean getDeclined() {
		return declined;
	}

	public void setDeclined(boolean declined) {
		this.declined = declined;
	}
	
	/**
	 * Was the payment signed?
	 */
	public boolean getSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}
	
	/**
	 * Was a pin entered?
	 */
	public boolean getPinEntered() {
		return pinEntered;
	}

	public void setPinEntered(boolean pinEntered) {
		this.pinEntered = pinEntered;
	}
	
	/**
	 * Was the EFTPOS app selected?
	 */
	public boolean getEftposSelected() {
		return eftposSelected;
	}

	public void setEftposSelected(boolean eftposSelected) {
		// PaymentFlowRules.configureDeviceSelection only ever sets this to true; it never resets
		// it to false.
		this.eftposSelected = eftposSelected;
	}	
	
	/**
	 * Is this a refund payment?
	 */
	public boolean getRefund() {
		return refund;
	}

	/**
	 * Independent of the request's IsRefund, which is what PaymentFlowRules.canSkipAuthorization
	 * reads, so setting this flag does not change that result.
	 */
	public void setRefund(boolean refund) {
		this.refund = refund;
	}
	
	/**
	 * Is the payment to be entered manually?
	 */
	 public boolean getManualEntry() {
	 return this.manualEntry; 
	 } 
	
	 public void setManualEntry(boolean manualEntry) {
	 this.manualEntry = manualEntry;
	 }
	 
	 public MIURAPaymentRequest.PaymentMode getPaymentMode() {
		 return paymentMode;
	 }
	 
	 public void setPaymentMode(MIURAPaymentRequest.PaymentMode paymentMode) {
		 this.paymentMode = paymentMode;
	 }
	 
	 public boolean getTipEntered() {
		 return tipEntered;
	 }
	 
	 public void setTipEntered(boolean tipEntered) {
		 this.tipEntered = tipEntered;
	 }
	 
	 public boolean getCashback() {
		 return cashback;
	 } 
	 
	 public void setCashback(boolean cashback) {
		 this.cashback = cashback;
	 }  
	
}
