/*
 * Holds the details of one transaction and moves them across an Android Parcel. Some fields have a
 * second setter spelling, setTransactionRequestId and setIsRefund, which forwards to the main
 * setter. writeToParcel and the Parcel constructor must handle the same fields in the same order.
 * The payment status travels as an int code that the constructor maps back through a switch, while
 * the service and channel types travel as enum ordinals. The status code and user refund flag are
 * not written, so a rebuilt instance has 0 and false there.
 */
package com.cyvenia.mintegrate.core.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse.TransactionSummary;

public class GetTransactionDetailsResponse extends BaseResponse implements Parcelable {

	private String amount;
	private String refundedAmount;
	private String transactionDate;
	private String stan;
	private String cardType;
	private String maskedPan;
	private String applicationLabel;
	private String transactionRequestId;
	private String notes;
	private String cardHolderName;
	private boolean refund = false;
	private String transLocalDate;
	private String transactionUtcDate;
	private String transTimezoneDstString;
	private boolean refundable = false;
	private String accountType;
	private String transactionTime;
	private String surcharge;
	private String merchantTradingName;
	/**
	 * setReceipt stores the given array reference, and getReceipt returns that same array. It is
	 * null when nothing was set, and also after a Parcel round trip of a zero-length receipt.
	 */
	private byte[] receipt;
	private boolean canPerformVt = false;
	private String tipAmount;
	private String invoiceNumber;
	/**
	 * The raw status code and refund flag from the host; neither is parcelled.
	 */
	private int transactionStatus;
	private boolean isUserCanRefund;
	/**
	 * The three enum fields start at their UNKNOWN constants, so writeToParcel has something to
	 * write even if no setter ran. writeToParcel dereferences all three, so they must stay
	 * non-null.
	 */
	private TransactionSummary.PAYMENT_STATUS paymentStatus = TransactionSummary.PAYMENT_STATUS.PAYMENT_UNKNOWN;
	private TransactionSummary.PAYMENT_SERVICE_TYPE paymentServiceType = TransactionSummary.PAYMENT_SERVICE_TYPE.PAYMENT_SERVICE_TYPE_UNKNOWN;
	private TransactionSummary.PAYMENT_CHANNEL_TYPE paymentChannelType = TransactionSummary.PAYMENT_CHANNEL_TYPE.PAYMENT_CHANNEL_TYPE_UNKNOWN;
	
	public String getAmount() {
		return amount;
	}
	
	public void setAmount(String amount) {
		// Removes thousands separators, e.g. "1,234.50" becomes "1234.50". A null amount is kept
		// as null.
		this.amount = amount == null ? null : amount.replaceAll(",", "");
	}
	
	public String getRefundedAmount() {
		return refundedAmount;
	}
	
	public void setRefundedAmount(String refundedAmount ) {
		// Same separator stripping and null handling as setAmount.
		this.refundedAmount = refundedAmount == null ? null : refundedAmount.replaceAll(",", "");
	}
	
	public String getTransactionDate() {
		return transactionDate;
	}
	
	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}
	
	public String getTransactionRequestID() {
		return transactionRequestId;
	}
	
	public void setTransactionRequestID(String transactionRequestId) {
		this.transactionRequestId = transactionRequestId;
	}

	/**
	 * Second spelling that forwards to setTransactionRequestID, so both names write the same
	 * field.
	 */
	public void setTransactionRequestId(String transactionRequestId) {
		setTransactionRequestID(transactionRequestId);
	}

	/**
	 * invoiceNumber has no getter in this class. writeToParcel reads the field directly, and the
	 * Parcel constructor restores it through this setter.
	 */
	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	/**
	 * Stored only: no getter in this class reads transactionStatus back.
	 */
	public void setTransactionStatus(int transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	public void setIsUserCanRefund(boolean canRefund) {
		this.isUserCanRefund = canRefund;
	}
	
	public String getApplicationLabel( ) {
		return applicationLabel;
	}
	
	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}
	
	public String getMaskedPAN( ) {
		return maskedPan;
	}
	
	public void setMaskedPAN(String maskedPan) {
		this.maskedPan = maskedPan;
	}
	
	public String getStan() {
		return stan;
	}
	
	public void setStan(String stan) {
		this.stan =stan;
	}
	
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}
	
	public String getCardHolderName() {
		return this.cardHolderName;
	}

	public String getMerchantTradingName() {
		return merchantTradingName;
	}
	
	public void setMerchantTradingName(String merchantTradingName) {
		this.merchantTradingName = merchantTradingName;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotes() {
		return this.notes;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public TransactionSummary.PAYMENT_STATUS getPaymentStatus() {
		return paymentStatus;
	}
	
	public void setPaymentStatus(TransactionSummary.PAYMENT_STATUS paymentStatus) {
		this.paymentStatus = paymentStatus;
	}

	public TransactionSummary.PAYMENT_SERVICE_TYPE getPaymentServiceType() {
		return paymentServiceType;
	}
	
	public void setPaymentServiceType(TransactionSummary.PAYMENT_SERVICE_TYPE paymentServiceType) {
		this.paymentServiceType = paymentServiceType;
	}
	
	public TransactionSummary.PAYMENT_CHANNEL_TYPE getPaymentChannelType() {
		return paymentChannelType;
	}
	
	public void setPaymentChannelType(TransactionSummary.PAYMENT_CHANNEL_TYPE paymentChannelType) {
		this.paymentChannelType = paymentChannelType;
	}
	
	// indicates if this transaction is a refund
	public boolean isRefund() {
		return refund;
	}
	
	public void setRefund(boolean refund) {
		this.refund = refund;
	}

	/**
	 * Second spelling that forwards to setRefund, so refund is set either way.
	 */
	public void setIsRefund(boolean isRefund) {
		setRefund(isRefund);
	}

	public boolean isRefundable() {
		return refundable;
	}
	
	public void setRefundable(boolean refundable) {
		this.refundable = refundable;
	}
	
	// transaction source local date and time 
	public void setTransLocalDate(String date) {
		transLocalDate = date;
	}
	
	public String getTransLocalDate() {
		return transLocalDate;
	}

	// transaction source Time Zone Daylight Savings Time
	public void setTransTimezoneDSTString(String tz) {
		transTimezoneDstString = tz;
	}
	
	public String getTransTimezoneDSTString() {
		return transTimezoneDstString;
	}
	
	public void setTransactionUTCDate(String utcDate) {
		transactionUtcDate = utcDate;
	}
	
	public String getAccountType() {
		return accountType;
	}
	
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
	
	public String getTransactionUTCDate() {
		return transactionUtcDate;
	}
	
	public String getTransactionTime() {
		return transactionTime;
	}

	public void setTransactionTime(String transactionTime) {
		this.transactionTime = transactionTime;
	}

	public String getSurcharge() {
		return surcharge;
	}

	public void setSurcharge(String surcharge) {
		this.surcharge = surcharge;
	}
	
	public byte[] getReceipt() {
		return this.receipt;
	}
	
	public void setReceipt(byte[] receipt) {
		this.receipt = receipt;
	}
	
	public boolean isCanPerformVT() {
		return this.canPerformVt;
	}
	
	public void setCanPerformVT(boolean canPerformVt) {
		this.canPerformVt = canPerformVt;
	}
	
	public String getTipAmount() {
		return tipAmount;
	}
	
	public void setTipAmount(String tipAmount) {
		this.tipAmount = tipAmount;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes the fields in a fixed order, and the Parcel constructor reads them back one to one.
	 * Adding, dropping or moving a write here without the same change there misaligns every later
	 * read. No BaseResponse state is written.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.getAmount());
		out.writeString(this.getRefundedAmount());
		out.writeString(this.getTransactionDate());
		out.writeString(this.getStan());
		out.writeString(this.getCardType());
		out.writeString(this.getMaskedPAN());
		out.writeString(this.getApplicationLabel());
		out.writeString(this.getTransactionRequestID());
		out.writeString(this.getCardHolderName());
		out.writeString(this.getNotes());
		// Writes the int code from PAYMENT_STATUS.getPaymentStatus(), not the ordinal. The
		// constructor's switch turns that code back into a status, so any code the switch does not
		// list comes back as PAYMENT_DECLINED.
		out.writeInt(this.getPaymentStatus().getPaymentStatus());
		// Booleans are written as 1 or 0 to match the == 1 checks in the constructor.
		out.writeInt(this.refund == true ? 1 : 0);
		out.writeInt(this.refundable == true ? 1 : 0);
		out.writeString(this.getTransLocalDate());
		out.writeString(this.getTransactionUTCDate());
		out.writeString(this.getTransTimezoneDSTString());
		out.writeString(this.getAccountType());
		out.writeString(this.getTransactionTime());
		out.writeString(this.getSurcharge());
		out.writeString(this.getMerchantTradingName());

		// The length goes first so the reader can size its array before it reads the bytes. A null
		// receipt writes only a 0 length and no byte array.
		if(this.getReceipt() != null) {
			out.writeInt(this.getReceipt().length);
			out.writeByteArray(this.getReceipt());
		} else {
			out.writeInt(0);
		}
		
		// The service and channel types go by ordinal, and the reader picks values()[n].
		// Reordering those enum constants changes what an already parcelled value means.
		out.writeInt(this.getPaymentServiceType().ordinal());
		out.writeInt(this.getPaymentChannelType().ordinal());
		out.writeString(this.getTipAmount());
		// Written from the field because no getter exists; read back last but one through
		// setInvoiceNumber.
		out.writeString(this.invoiceNumber);
		out.writeInt(this.canPerformVt == true ? 1 : 0);
	}

	public static final Parcelable.Creator<GetTransactionDetailsResponse> CREATOR = new Parcelable.Creator<GetTransactionDetailsResponse>() {
        @Override
        public GetTransactionDetailsResponse createFromParcel(Parcel in) {
            return new GetTransactionDetailsResponse(in);
        }

        @Override
        public GetTransactionDetailsResponse[] newArray(int size) {
            return new GetTransactionDetailsResponse[size];
        }
    };

	public GetTransactionDetailsResponse() {
		super();
	}
	
	/**
	 * Reads in writeToParcel's order. Only the implicit no-argument super constructor runs, so no
	 * BaseResponse state comes from the Parcel.
	 */
	public GetTransactionDetailsResponse(Parcel in) {
		// Going through setAmount and setRefundedAmount strips commas again. The written values
		// had already lost them, so the round trip leaves these strings unchanged.
		this.setAmount(in.readString());
		this.setRefundedAmount(in.readString());
		this.setTransactionDate(in.readString());
		this.setStan(in.readString());
		this.setCardType(in.readString());
		this.setMaskedPAN(in.readString());
		this.setApplicationLabel(in.readString());
		this.setTransactionRequestID(in.readString());
		this.setCardHolderName(in.readString());
		this.setNotes(in.readString());
		// For example, a code of 211 becomes PAYMENT_APPROVED, while 102, which is not listed,
		// becomes PAYMENT_DECLINED.
		int status_code = in.readInt();
		// Maps a status code to a status: 100, 210 and 211 become approved, 103 pending signature,
		// 101 cancelled and 0 unknown. Any other code becomes declined.
		switch(status_code) {
		case 100:
		case 210:
		case 211:
			this.setPaymentStatus(TransactionSummary.PAYMENT_STATUS.PAYMENT_APPROVED);
			break;
		case 103:
			this.setPaymentStatus(TransactionSummary.PAYMENT_STATUS.PAYMENT_PENDING_SIGNATURE);
			break;
		case 101:
			this.setPaymentStatus(TransactionSummary.PAYMENT_STATUS.PAYMENT_CANCELLED);
			break;
		case 0:
			this.setPaymentStatus(TransactionSummary.PAYMENT_STATUS.PAYMENT_UNKNOWN);
			break;
		default:
			this.setPaymentStatus(TransactionSummary.PAYMENT_STATUS.PAYMENT_DECLINED);
			break;
		}
		// Only a stored 1 gives true; any other int gives false.
		this.setRefund(in.readInt() == 1);
		
		this.setRefundable(in.readInt() == 1);
		
		this.setTransLocalDate(in.readString());
		this.setTransactionUTCDate(in.readString());
		this.setTransTimezoneDSTString(in.readString());
		this.setAccountType(in.readString());
		this.setTransactionTime(in.readString());
		this.setSurcharge(in.readString());
		this.setMerchantTradingName(in.readString());
		
		// The array is allocated even when the length is 0, but it is only read and stored when
		// the length is non-zero.
		int receiptLen = in.readInt();
		byte[] receipt = new byte[receiptLen];
		
		// if there is a receipt then populate it otherwise do nothing.
		if(receiptLen != 0) {
			// readByteArray fills the preallocated array and requires the parcelled array to have
			// the same length, which is the length written just before it.
			in.readByteArray(receipt);
			this.setReceipt(receipt);
		}   
        
		// values()[n] throws ArrayIndexOutOfBoundsException for an ordinal outside the enum, so
		// writer and reader need the same enum constants in the same order.
		this.setPaymentServiceType(TransactionSummary.PAYMENT_SERVICE_TYPE.values()[in.readInt()]);
		this.setPaymentChannelType(TransactionSummary.PAYMENT_CHANNEL_TYPE.values()[in.readInt()]);
		this.setTipAmount(in.readString());
		this.setInvoiceNumber(in.readString());
		// Last field in the layout. Any field appended to writeToParcel must be read after this
		// one.
		this.setCanPerformVT(in.readInt() == 1);
		
	}
}
