/*
 * Plain bean of the pay request: amount, student name, client IP, subject, body and channel, each
 * with a getter and setter. Unlike ListBean it is not Serializable.
 */
package cn.i.newrain.bean;

/**
 * The pay request posted to the app's server; amount is in fen.
 */
public class Order {
	/**
	 * In fen, so 3000 is ¥30.00, the twelve-month price the account screen shows.
	 */
	private int amount;
	private String studentName;
	private String clientIp;
	private String subject;
	private String body;
	private String channel;

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}
}
