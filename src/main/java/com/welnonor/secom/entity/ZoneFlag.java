/*
 * Holds a zone's display state, an alarm flag plus int title and background values, set through
 * constructors or setters.
 */
package com.welnonor.secom.entity;

public class ZoneFlag {
	private boolean isAlarm; // 是否为报警状态
	private int title; // 标题
	private int background; // 背景

	/**
	 * The no-argument form leaves the flag false and both ints 0, and the two-argument form below
	 * also leaves the flag false.
	 */
	public ZoneFlag() {
	}

	public ZoneFlag(int title, int background) {
		this.title = title;
		this.background = background;
	}

	public ZoneFlag(boolean isAlarm, int title, int background) {
		this.isAlarm = isAlarm;
		this.title = title;
		this.background = background;
	}

	public int getTitle() {
		return title;
	}

	public void setTitle(int title) {
		this.title = title;
	}

	public int getBackground() {
		return background;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public boolean isAlarm() {
		return isAlarm;
	}

	public void setAlarm(boolean alarm) {
		isAlarm = alarm;
	}
}
