/*
 * Callback through which HttpClientUtil reports download percentages, capped at 99.
 */
package cn.i.newrain.util;

public interface IDownloadProgress {

	void showProgress(int progressValue);

}
