/*
 * One classmate's row of a day's status table: a user name, an answer text and two flags. ListBean
 * supplies the date and Serializable, which lets LearnStatusActivity receive the row as an intent
 * extra.
 */
package cn.i.newrain.bean;

/**
 * One row of a day's learning status table; date is yyyyMMdd.
 */
public class LearnStatus extends ListBean {
	private static final long serialVersionUID = -1785927062411406322L;

	private String userName;
	private String answer;
	private boolean duty;
	private boolean work;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public boolean isDuty() {
		return duty;
	}

	public void setDuty(boolean duty) {
		this.duty = duty;
	}

	public boolean isWork() {
		return work;
	}

	public void setWork(boolean work) {
		this.work = work;
	}
}
