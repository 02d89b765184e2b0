/*
 * Multidex Application subclass that keeps one orientation value for the process lifetime, written
 * and read through its accessor pair.
 */
package jp.co.calbenia.android.ilunascape.activity;

import androidx.multidex.MultiDexApplication;

public class ICalbeniaApplication extends MultiDexApplication{
	/**
	 * Holds 0 until setFirstOrientation is first called.
	 */
	private int mFirstOrientation;
	/** 最初に起動されたアクティビティのorientationをセットする。*/
	public void setFirstOrientation(int firstOrientation) {
		this.mFirstOrientation = firstOrientation;
	}
	/** このアプリケーション内でのデバイスの初期保持をゲットする*/
	public int getFirstOrientation() {
		return mFirstOrientation;
	}
}
