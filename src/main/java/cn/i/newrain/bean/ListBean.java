package cn.i.newrain.bean;

import java.io.Serializable;

/**
 * A dated entry of the lists that are kept on the phone.
 */
public class ListBean implements Serializable {
	private static final long serialVersionUID = 2206113523817350912L;

	/**
	 * Format differs by subclass: yyyy-MM-dd for HomeWork, yyyyMMdd for LearnStatus and Mp3.
	 */
	private String date;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
