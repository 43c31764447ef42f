/*
 * Plain holder of string settings, each read and written through its own getter and setter. id and
 * type start as "0"; mode and the other fields stay null until a setter runs. It does not extend
 * Bean, and nothing here checks or converts the values it stores.
 */
package com.bratazo.doorbell.bean;

public class SystemBean {
	private String id = "0";
	private String type = "0";
	private String mode;
	private String bfyc;
	private String yl;
	private String ydys;
	private String ydkg;
	private String ydld;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public String getBfyc() {
		return bfyc;
	}

	public void setBfyc(String bfyc) {
		this.bfyc = bfyc;
	}

	public String getYl() {
		return yl;
	}

	public void setYl(String yl) {
		this.yl = yl;
	}

	public String getYdys() {
		return ydys;
	}

	public void setYdys(String ydys) {
		this.ydys = ydys;
	}

	public String getYdkg() {
		return ydkg;
	}

	public void setYdkg(String ydkg) {
		this.ydkg = ydkg;
	}

	public String getYdld() {
		return ydld;
	}

	public void setYdld(String ydld) {
		this.ydld = ydld;
	}
	
}
