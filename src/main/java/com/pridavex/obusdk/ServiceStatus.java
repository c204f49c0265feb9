package com.pridavex.obusdk;

/**
 * Outcome of one SDK call: serviceCode 0 on success, negative on failure; serviceInfo carries the
 * reply (hex), message the reason of a failure.
 */
public class ServiceStatus {
	private int serviceCode;
	private String serviceInfo;
	private String message;

	public int getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(int serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(String serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "ServiceStatus{serviceCode=" + serviceCode + ", serviceInfo=" + serviceInfo
				+ ", message=" + message + "}";
	}
}
