/*
 * Holds the outcome of an authentication check: a success flag and a version URL, through plain
 * getters and setters.
 */
package cn.i.newrain.bean;

public class AuthResult {
	private boolean authOk;
	private String versionUrl;

	public boolean isAuthOk() {
		return authOk;
	}

	public void setAuthOk(boolean authOk) {
		this.authOk = authOk;
	}

	public String getVersionUrl() {
		return versionUrl;
	}

	public void setVersionUrl(String versionUrl) {
		this.versionUrl = versionUrl;
	}
}
