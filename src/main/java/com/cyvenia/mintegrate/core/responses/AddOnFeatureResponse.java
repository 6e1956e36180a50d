package com.cyvenia.mintegrate.core.responses;

/**
 * Class to represent the response describing an add on feature.
 */
public class AddOnFeatureResponse extends BaseResponse {
	
	/**
	 * Enum to represent the different add ons the Mintegrate SDK currently supports.
	 */
	public static enum AddOnFeatureType {
		/**
		 * Tipping is the only add-on type listed here.
		 */
		Tipping
	};
	
	/**
	 * No setter is shown here, so this stays null unless something assigns it.
	 */
	private AddOnFeatureType type;
	
	/**
	 * Get the type of Add On this response is for.
	 * 
	 * @return The type of the Add On.
	 */
	public AddOnFeatureType getType() {
		return type;
	}
}
