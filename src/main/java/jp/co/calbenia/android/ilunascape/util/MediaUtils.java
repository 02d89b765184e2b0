/*
 * Sorts files into media categories by MIME type and builds renamed paths from path strings.
 * getMimeType takes the text after the last dot, lowercases it and looks it up in the platform
 * MIME map. getMediaTypeFromFilePath applies the same prefix tests to that result as
 * getMediaTypeFromMimeType.
 */
package jp.co.calbenia.android.ilunascape.util;

import android.webkit.MimeTypeMap;

public final class MediaUtils {

	public static final String ID = "id";
	public static final String FILE_PATH = "filePath";
	public static final String MIME_TYPE = "mimeType";
	public static final String FILE_NAME = "fileName";
	public static final String SIZE = "size";
	public static final String DATE_ADDED = "dateAdded";
	public static final String DATE_MODIFIED = "dateModified";

	public enum MediaType {
		/**
		 * These integer values are fixed in each constant, so getValue stays the same if the
		 * declaration order changes.
		 */
		VIDEO(0), AUDIO(1), IMAGE(2), DOCUMENT(3), OTHER(4);

		private final int value;

		private MediaType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	public static boolean isMediaItem(MediaType type) {
		return type == MediaType.VIDEO || type == MediaType.AUDIO || type == MediaType.IMAGE;
	}

	public static MediaType getMediaTypeFromFilePath(String filePath) {
		String mimeType = getMimeType(filePath);
		if (mimeType != null) {
			if (mimeType.startsWith("video/")) {
				return MediaType.VIDEO;
			} else if (mimeType.startsWith("audio/")) {
				return MediaType.AUDIO;
			} else if (mimeType.startsWith("image/")) {
				return MediaType.IMAGE;
			} else if (mimeType.startsWith("application/") && !mimeType.startsWith("application/octet-stream")) {
				return MediaType.DOCUMENT;
			}
		}

		// Also reached when the MIME lookup returns null, for example for a path with no dot or an
		// extension the map does not know.
		return MediaType.OTHER;
	}

	public static MediaType getMediaTypeFromMimeType(String mimeType) {
		if (mimeType != null) {
			if (mimeType.startsWith("video/")) {
				return MediaType.VIDEO;
			} else if (mimeType.startsWith("audio/")) {
				return MediaType.AUDIO;
			} else if (mimeType.startsWith("image/")) {
				return MediaType.IMAGE;
			} else if (mimeType.startsWith("application/") && !mimeType.startsWith("application/octet-stream")) {
				return MediaType.DOCUMENT;
			}
		}

		return MediaType.OTHER;
	}

	public static String getNewFilePath(String filePath, String newFileName) {
		String fileExt = getFileExtension(filePath);
		int idx = filePath.lastIndexOf("/");
		// When the path has no slash, it is returned unchanged and newFileName is ignored.
		if (idx == -1) {
			return filePath; // not sure how to handle this condition gracefully
		}

		String path = filePath.substring(0, idx + 1);
		String newFilePath = path + newFileName;
		// Example: "/a/b/photo.JPG" renamed to "x" gives "/a/b/x.JPG". The extension keeps its
		// original case and is added only when the old path had one.
		if (!fileExt.isEmpty())
			newFilePath += "." + fileExt;

		return newFilePath;
	}

	public static String getMimeType(String filePath) {
		String extension = getFileExtension(filePath);
		// The map returns null for extensions it does not know, so callers must handle a null
		// result.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
	}

	public static String getFileExtension(String filePath) {
		String extension = "";
		// Uses the last dot anywhere in the string, so "archive.tar.gz" yields "gz" and a path
		// with no dot yields "".
		int idx = filePath.lastIndexOf(".");
		if (idx != -1) {
			extension = filePath.substring(idx + 1);
		}

		return extension;
	}
}
