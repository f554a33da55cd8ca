/*
 * Serializable so it can travel as an Intent extra; the tests pass it under millObj. All five
 * values are strings set one by one.
 */
package com.fenvarix.cherrylash.integration;

import java.io.Serializable;

/** A past appointment, handed to BookConfirm to reschedule or rebook it. */
public class MillObj implements Serializable {

	/**
	 * Fixed, so the serialization version does not shift by itself when the members change.
	 */
	private static final long serialVersionUID = 1L;

	private String ap_id, apd_id, staff_id, service_id, apptService;

	public String getAp_id() {
		return ap_id;
	}

	public void setAp_id(String ap_id) {
		this.ap_id = ap_id;
	}

	public String getApd_id() {
		return apd_id;
	}

	public void setApd_id(String apd_id) {
		this.apd_id = apd_id;
	}

	public String getStaff_id() {
		return staff_id;
	}

	public void setStaff_id(String staff_id) {
		this.staff_id = staff_id;
	}

	public String getService_id() {
		return service_id;
	}

	public void setService_id(String service_id) {
		this.service_id = service_id;
	}

	public String getApptService() {
		return apptService;
	}

	public void setApptService(String apptService) {
		this.apptService = apptService;
	}
}
