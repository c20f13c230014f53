/*
 * JSON model of a service error with a numeric code and text.
 */
package com.gartavio.core.models.bauboxModel;

import com.gartavio.core.helper.StringUtils;
import com.google.gson.annotations.Expose;

public class ErrorMessage {
	@Expose public int Code;
	@Expose private String Message;
    @Expose private String error_description;

	public int getCode() {
		return Code;
	}

	public void setCode(int Code) {
		this.Code = Code;
	}

	/**
	 * Returns Message unless StringUtils.IsNullOrWhiteSpace rejects it, then falls back to
	 * error_description, which may itself be null.
	 */
	public String getMessage() {
        if (!StringUtils.IsNullOrWhiteSpace(Message)) {
            return Message;
        }

        return error_description;
	}

	public void setMessage(String Message) {
		this.Message = Message;
	}
}
