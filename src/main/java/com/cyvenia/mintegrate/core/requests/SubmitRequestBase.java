/*
 * Holds the payment fields shared by submit requests and carries them through an Android Parcel
 * after RequestBase's own fields. The Parcel constructor reads exactly what writeToParcel writes,
 * in the same order, so any field added to one must be added to the other at the same position.
 * The card detection mode travels as an enum ordinal, and booleans travel as 1 or 0.
 */
package com.cyvenia.mintegrate.core.requests;

import android.os.Parcel;

import com.cyvenia.mintegrate.core.CardDetectionModeController;

public class SubmitRequestBase extends RequestBase {

	private  String amount;
	private String gstDescription;
	private String notes;
	private String latitude;
	private String longitude;
	private String altitude;
	/**
	 * For a request built with the no-argument constructor, signOnPaper starts as false and
	 * cardDetectionMode starts as CHIP_SWIPE.
	 */
	private boolean signOnPaper = false;
	
	private CardDetectionModeController.CARD_DETECTION_MODE cardDetectionMode = CardDetectionModeController.CARD_DETECTION_MODE.CHIP_SWIPE;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getNotes() {
		return notes;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public String getLatitude() {
		return this.latitude;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public String getLongitude() {
		return this.longitude;
	}
	
	public String getAltitude() {
		return altitude;
	}
	
	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}
	
	public void setCardDetectionMode(CardDetectionModeController.CARD_DETECTION_MODE cardDetectionMode) {
		this.cardDetectionMode = cardDetectionMode;
	}
	
	public CardDetectionModeController.CARD_DETECTION_MODE getCardDetectionMode() {
		return this.cardDetectionMode;
	}
	
	public String getGSTDescription() {
		return gstDescription;
	}
	
	public void setGSTDescription(String gstDescription) {
		this.gstDescription = gstDescription;
	}
	
	public void setSignOnPaper(boolean signOnPaper) {
		this.signOnPaper = signOnPaper;
	}
	
	public boolean isSignOnPaper() {
		return signOnPaper;
	}

	/**
	 * Expects a Parcel produced by writeToParcel: super(in) consumes the RequestBase fields first,
	 * and then each read here matches one write there, in the same order.
	 */
	protected SubmitRequestBase(Parcel in) {
		super(in);

		this.setAmount(in.readString());
		this.setNotes(in.readString());
		this.setLatitude(in.readString());
		this.setLongitude(in.readString());
		this.setAltitude(in.readString());
		this.setGSTDescription(in.readString());
		this.setSignOnPaper(in.readInt() == 1);
		// The int is used as an index into values(), so it must be an ordinal of the same enum
		// constants the writer had; a value outside that range throws
		// ArrayIndexOutOfBoundsException.
		this.setCardDetectionMode(CardDetectionModeController.CARD_DETECTION_MODE.values()[in.readInt()]);
	}

	public SubmitRequestBase() {
		super();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeString(this.getAmount());
		out.writeString(this.getNotes());
		out.writeString(this.getLatitude());
		out.writeString(this.getLongitude());
		out.writeString(this.getAltitude());
		out.writeString(this.getGSTDescription());
		// The reader treats only 1 as true, so this 1 or 0 encoding must stay in step with the ==
		// 1 check in the Parcel constructor.
		out.writeInt(this.signOnPaper == true ? 1 : 0);
		// A null mode is written as the CHIP_SWIPE ordinal, so it reads back as CHIP_SWIPE and
		// never as null.
		if (this.getCardDetectionMode() != null) {
			out.writeInt(this.getCardDetectionMode().ordinal());
		} else {
			out.writeInt(CardDetectionModeController.CARD_DETECTION_MODE.CHIP_SWIPE.ordinal());
		}
	}
}
