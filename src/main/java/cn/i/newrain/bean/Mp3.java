/*
 * One class recording: its type, file name, source URL and stored path, plus ListBean's date. The
 * tests read and write lists of these as JSON in the newrain.json index.
 */
package cn.i.newrain.bean;

/**
 * A class recording; date is yyyyMMdd.
 */
public class Mp3 extends ListBean {
	private static final long serialVersionUID = -4310465538862101452L;

	private String type;
	private String fileName;
	private String url;
	private String localPath;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
