/*
 * A serializable list item for a medal, holding a local file path, a page URL and a MedalType.
 */
package cn.i.newrain.bean;

import java.io.Serializable;

public class Medal extends ListBean implements Serializable {
	private static final long serialVersionUID = -3122231381543006867L;

	public enum MedalType {
		GOLD("金牌榜"), SILVER("银牌榜"), COPPER("铜牌榜"), UNKNOW("未知");

		private String type;

		private MedalType(String type) {
			this.type = type;
		}

		/**
		 * Returns the label stored with each constant rather than the constant name, so printing a
		 * type shows that label.
		 */
		public String toString() {
			return this.type;
		}
	}

	private String localPath;
	private String pageUrl;
	private MedalType type;

	public void setType(MedalType type) {
		this.type = type;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public MedalType getType() {
		return type;
	}
}
