package cn.i.newrain.bean;

/**
 * A homework page saved on the phone; date is yyyy-MM-dd.
 */
public class HomeWork extends ListBean {
	/**
	 * Travels in an Intent extra; changing this breaks reading instances serialized with the old
	 * value.
	 */
	private static final long serialVersionUID = 5177312287426419541L;

	private String teacher;
	private String localPath;

	public String getTeacher() {
		return teacher;
	}

	public void setTeacher(String teacher) {
		this.teacher = teacher;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
