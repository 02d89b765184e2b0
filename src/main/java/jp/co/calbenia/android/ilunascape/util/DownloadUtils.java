package jp.co.calbenia.android.ilunascape.util;

/**
 * This class contain values needed for Download UI
 * 
 */
public class DownloadUtils {
	final static public String FILE_NAME = "filename";
	final static public String BYTES_DOWNLOADED = "bytesDownloaded";
	final static public String MIME_TYPE = "mimeType";
	final static public String TOTAL_BYTES = "totalBytes";
	final static public String STATUS = "status";
	final static public String SESSION_ID = "sessionId";

	/**
	 * Converts the constant STATUS_* to an appropriate string
	 * 
	 * @param status
	 *            One of the STATUS_* constants
	 * @return String representation of that constant
	 */
	final static public String convertStatusDownloadingFile(int status) {
		// Only STATUS_RUNNING gives "downloading". Paused and pending share "pause". Any other
		// value, including codes not listed here, falls through to "fail".
		switch (status) {
		case android.app.DownloadManager.STATUS_RUNNING:
			return "downloading";
		case android.app.DownloadManager.STATUS_PAUSED:
		case android.app.DownloadManager.STATUS_PENDING:
			return "pause"; // 停止または保留中
		case android.app.DownloadManager.STATUS_SUCCESSFUL:
		case android.app.DownloadManager.STATUS_FAILED:
		default:
			return "fail";
		}
	}
}
