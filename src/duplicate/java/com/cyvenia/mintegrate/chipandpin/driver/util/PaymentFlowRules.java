/*
 * Decides payment-flow choices by comparing the request's country code with the two country
 * constants in Constants. It reads refund status and EFTPOS support from the request and writes
 * device-handled selection into the request and eftposSelected into the shared PaymentState.
 * Callers pass a version flag that switches the default-country behaviour in
 * configureDeviceSelection and needsConfirmation.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

import com.cyvenia.mintegrate.chipandpin.driver.dto.PaymentState;
import com.cyvenia.mintegrate.chipandpin.driver.request.MIURAPaymentRequest;

/**
 * This class contains rules for determining 
 * what's going on in the payment flow
 */
public class PaymentFlowRules {

	private MIURAPaymentRequest request;
	private PaymentState state;
	/**
	 * Starts as DEFAULT_COUNTRY_CODE and the constructor replaces it only with a non-null,
	 * non-empty request code, so it is never null and the equals checks cannot throw.
	 */
	private String countryCode = Constants.DEFAULT_COUNTRY_CODE;

	public PaymentFlowRules(MIURAPaymentRequest request, PaymentState state) {
		this.request = request;
		this.state = state;
		
		if (this.request.getCountryCode() != null &&
				!this.request.getCountryCode().isEmpty()) {
			
			this.countryCode = this.request.getCountryCode();
		}
	}

	 private boolean checkDefaultCountry() {
		  return this.countryCode.equals(Constants.DEFAULT_COUNTRY_CODE);
	 }
	
	 private boolean checkEftposCountry() {
		  return this.countryCode.equals(Constants.EFTPOS_COUNTRY_CODE);
	 }
	 
	 /**
	  * @return true if checkDefaultCountry is true.
	  */
	 public boolean isDefaultCountry() {
		 return checkDefaultCountry();
	 }
	
	/**
	 * For the EFTPOS country the device always handles application selection, and EFTPOS is marked
	 * selected only if the request supports it; for any other country with version true the device
	 * is told not to handle selection and EFTPOS is marked selected; otherwise nothing changes.
	 */
	public void configureDeviceSelection(boolean version) {
		 if (checkEftposCountry()) {
	    	 if (request.IsEFTPOSSupported()) {
	    		 state.setEftposSelected(true);
	    	 }
	     	request.setShouldDeviceHandleApplicationSelection(true);
	     } else if(version) {
	     	 request.setShouldDeviceHandleApplicationSelection(false);
	     	 state.setEftposSelected(true);
	     }
	}
	 
	 /**
	  * True only for the default country with version true.
	  */
	 public boolean needsConfirmation(boolean version) {
		 return checkDefaultCountry() && version;
	 }
	
	/**
	 *  return true if checkEftposCountry is true
	 */   
	 public boolean isEftposCountry() {
		 return checkEftposCountry();
	 }
	
	 /**
	  * Accepts "1" or "2" for the default country and only "2" for the EFTPOS country. For
	  * example, the EFTPOS country with "1" gives false here but true from isEftposOption1.
	  */
	 public boolean isSelectionAllowed(String message) {
	     if ((checkDefaultCountry() && (message.compareToIgnoreCase("1") == 0 ||
		     message.compareToIgnoreCase("2") == 0)) ||
		     (checkEftposCountry() && message.compareToIgnoreCase("2") == 0)) { 
	         return true;
	     }
	     
	     return false;
	 }
	 
	 public boolean isEftposOption1(String message) {
	     if (checkEftposCountry() && message.compareToIgnoreCase("1") == 0) { 
	         return true;
	     }
	     
	     return false;
	 }
	
	 /**
	  * Never true for a refund. True for the EFTPOS country, and for the
	  * default country when authorizationRequired is false.
	  */
	 public boolean canSkipAuthorization(boolean authorizationRequired) {
	     if (request.IsRefund()) {
	    	 return false;
	     }
	     
	     if (checkEftposCountry()) {
	         return true;
	     }
	
	     if (checkDefaultCountry()) {
	    	 if (!authorizationRequired) {
	    		 return true;
	         }
	     }
	     
	
	     // Any country other than the two known ones reaches this line, whatever
	     // authorizationRequired is.
	     return false;
	 }
}
