/*
 * Abstract base with public id, type, name and mode strings; subclasses implement init(String) and
 * getCode.
 */
package com.bratazo.doorbell.bean;

public abstract class Bean {
	 public String id;
	 public String type;
	 public String name;
	 public String mode;
	 public abstract void init(String data);
	 public  abstract String getCode();

}
