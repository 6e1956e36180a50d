/*
 * Holds four independent strings, label, code, value and detail, behind plain accessors. It does
 * no parsing or checking, and each field stays null until it is set.
 */
package com.cyvenia.mintegrate.core.models;

public class StringQuad {

	private String label;
	private String code;
	private String value;
	private String detail;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}
