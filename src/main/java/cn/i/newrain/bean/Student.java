package cn.i.newrain.bean;

/**
 * The balance answer of the app's server: the months of service left.
 */
public class Student {
	/**
	 * Months left; a user with none is shown as "0 个月".
	 */
	private int longTime;

	public int getLongTime() {
		return longTime;
	}

	public void setLongTime(int longTime) {
		this.longTime = longTime;
	}
}
