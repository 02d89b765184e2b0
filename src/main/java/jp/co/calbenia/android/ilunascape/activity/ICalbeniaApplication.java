package jp.co.calbenia.android.ilunascape.activity;

import android.app.Application;

/**
 * Holds the orientation of the first activity started, for as long as the process lives.
 */
public class ICalbeniaApplication extends Application{
	private int mFirstOrientation;
	/** 最初に起動されたアクティビティのorientationをセットする。*/
	public void setFirstOrientation(int mFirstOrientation) {
		this.mFirstOrientation = mFirstOrientation;
	}
	/** このアプリケーション内でのデバイスの初期保持をゲットする*/
	public int getFirstOrientation() {
		return mFirstOrientation;
	}
}
