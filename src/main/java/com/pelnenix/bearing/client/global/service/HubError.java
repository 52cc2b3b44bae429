/*
 * Carries a failed hub request's outcome: an error code whose user-facing text comes from string
 * resources, the raw error message and an optional exception.
 */
package com.pelnenix.bearing.client.global.service;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

public class HubError {
	/**
	 * Each constant's text is looked up through the application context once, when the enum class
	 * first initializes, so that context must be available before any code touches HubErrorCode.
	 * Some codes share text: GATEWAY_TIMEOUT with CONNECT_EXCEPTION, and NETWORK_REQUEST_TIMEOUT
	 * with GENERIC_EXCEPTION.
	 */
	public static enum HubErrorCode {
		DEVICE_OFFLINE(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_device_is_offline)),
		UNAUTHORIZED_REQUEST(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_access_denied)),
		ERROR_PROCESSING_ITEM(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_error_processing)),
		ITEM_NOT_FOUND(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_item_not_found)),
		CONNECT_EXCEPTION(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_could_not_connect)),
		NOT_MODIFIED(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_content_not_modified)),
		GENERIC_EXCEPTION(ApplicationDelegate.getContext().getString(R.string.universal_server_request_error)),
		IMAGE_UPLOAD_TIMEOUT(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_image_upload_failed)),
		GATEWAY_TIMEOUT(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_could_not_connect)),
		NETWORK_REQUEST_TIMEOUT(ApplicationDelegate.getContext().getString(R.string.universal_server_request_error));
		
		private String messageToDisplay;
		private HubErrorCode(String messageToDisplay) {
			this.messageToDisplay = messageToDisplay;
		}
		
		public String getMessageString() {
			return this.messageToDisplay;
		}
	}
	
	private String hubErrorMessage;
	private HubErrorCode statusCode;
	private Exception exception;
	
	public void setHeaders(HttpHeaders httpHeaders) {}
	
	public HubErrorCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(HubErrorCode statusCode) {
		this.statusCode = statusCode;
	}

	public String getHubErrorMessage() {
		return hubErrorMessage;
	}

	public void setHubErrorMessage(String hubErrorMessage) {
		this.hubErrorMessage = hubErrorMessage;
	}
	
	/**
	 * Returns the code's resource text, not hubErrorMessage, and null when no code is set.
	 */
	public String getMessage()
	{
		if( this.statusCode != null )
		{
			return this.statusCode.getMessageString();
		}
		else
		{
			return null;
		}
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}
	
	@Override
	public String toString() {
		return String.format("Status Code = %s, Error Message = %s", statusCode, getMessage());
	}

	/**
	 * Every throwable maps to GENERIC_EXCEPTION. getMessage then gives the generic server-error
	 * text, while getHubErrorMessage holds the throwable's own message, which may be null. The
	 * throwable itself is not stored in the exception field.
	 */
	public static HubError fromException(Throwable e) {
		HubError error = new HubError();
		
		error.setStatusCode( HubErrorCode.GENERIC_EXCEPTION );
		error.setHubErrorMessage( e.getMessage() );
		error.setHeaders( new HttpHeaders() );
		
		return error;
	}
}
