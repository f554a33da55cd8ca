/*
 * Plain holder for one scan row, filled field by field through setters. Every value stays a
 * string, prices and lengths included, so readers parse what they need. cday, iservid and
 * nchoiceno have setters but no getters, so they can be stored but not read back through this
 * class.
 */
package com.fenvarix.cherrylash.bookonline;

/** One opening of a scan answer: one row per service. */
public class AvailableApptsObj {

	/**
	 * The names match the keys of each entry in the scan reply's openings array, where the server
	 * tests read ddate, cmstarttime, cmfinishtime and iempid. Those tests compare the times as
	 * text against values such as 0900 and 1900.
	 */
	private String cday, cmfinishtime, cmstarttime, ddate, employee, iappttype, iempid, igenderid, iresourceid, iservid, nchoiceno, nfinishlen, ngaplen, nprice, nstartlen, service;

	public void setCday(String cday) {
		this.cday = cday;
	}

	public String getCmfinishtime() {
		return cmfinishtime;
	}

	public void setCmfinishtime(String cmfinishtime) {
		this.cmfinishtime = cmfinishtime;
	}

	public String getCmstarttime() {
		return cmstarttime;
	}

	public void setCmstarttime(String cmstarttime) {
		this.cmstarttime = cmstarttime;
	}

	public String getDdate() {
		return ddate;
	}

	public void setDdate(String ddate) {
		this.ddate = ddate;
	}

	public String getEmployee() {
		return employee;
	}

	public void setEmployee(String employee) {
		this.employee = employee;
	}

	public String getIappttype() {
		return iappttype;
	}

	public void setIappttype(String iappttype) {
		this.iappttype = iappttype;
	}

	public String getIempid() {
		return iempid;
	}

	public void setIempid(String iempid) {
		this.iempid = iempid;
	}

	public String getIgenderid() {
		return igenderid;
	}

	public void setIgenderid(String igenderid) {
		this.igenderid = igenderid;
	}

	public String getIresourceid() {
		return iresourceid;
	}

	public void setIresourceid(String iresourceid) {
		this.iresourceid = iresourceid;
	}

	public void setIservid(String iservid) {
		this.iservid = iservid;
	}

	public void setNchoiceno(String nchoiceno) {
		this.nchoiceno = nchoiceno;
	}

	public String getNfinishlen() {
		return nfinishlen;
	}

	public void setNfinishlen(String nfinishlen) {
		this.nfinishlen = nfinishlen;
	}

	public String getNgaplen() {
		return ngaplen;
	}

	public void setNgaplen(String ngaplen) {
		this.ngaplen = ngaplen;
	}

	/**
	 * Kept as text; nothing here checks that it is a number.
	 */
	public String getNprice() {
		return nprice;
	}

	public void setNprice(String nprice) {
		this.nprice = nprice;
	}

	public String getNstartlen() {
		return nstartlen;
	}

	public void setNstartlen(String nstartlen) {
		this.nstartlen = nstartlen;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}
}
