/*
 * Advanced browser settings screen built from a preference XML, where four preference keys open
 * hand-built dialogs instead of the default handling: clearing history, cookies and cache,
 * choosing a user agent, editing saved passwords, and making the app the default browser.
 * onPreferenceTreeClick dispatches on the key. The user-agent list and the custom-agent editor
 * open each other and share the userAgentIndex and customUserAgentString fields. The password
 * dialogs read the WebView's webview.db read-only, cache its rows in the
 * ids/hosts/usernames/passwords fields with index, then rewrite the whole credential store through
 * WebViewDatabase and WebView.savePassword. The default-browser dialog reads the current state
 * from DefaultBrowserUtils and either hands off to it or shows a help-link dialog.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;
import jp.co.calbenia.android.ilunascape.util.DefaultBrowserUtils;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

public class ICalbeniaAdvancedSettingsActivity extends PreferenceActivity {
	private AlertDialog mDeleteHistoryDialog;
	private ContentResolver mResolver;
	/**
	 * Hidden WebView that exists only so clearCache(true) has an instance to call; it is created
	 * in onCreate and never added to a layout.
	 */
	private WebView mFakeWebViewForCacheDeleting;
	/**
	 * ids, hosts, usernames and passwords are parallel arrays filled row by row in
	 * editSavedPasswordDialog, and index is the row being edited; the OK and delete buttons rely
	 * on these still matching that read.
	 */
	int[] ids;
	String[] hosts;
	String[] usernames;
	String[] passwords;
	int index = 0;
	/**
	 * Loaded from preferences each time the user-agent dialog opens, and replaced when the custom
	 * editor is confirmed.
	 */
	private String customUserAgentString;
	/**
	 * Selected row in the user-agent dialog: 0 is the default entry and the last position is the
	 * custom entry, and saveUserAgent treats both specially.
	 */
	private int userAgentIndex;
	/**
	 * The dialog references are fields so that click listeners built before create() can dismiss
	 * them later.
	 */
	AlertDialog userAgentDialog;
	private AlertDialog setDefaultDialog;
	private AlertDialog resetDefaultsDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(PreferenceValueUtils.getPreferenceValueHolder(this).isLockRotation()){
			ActivityUtils.lockScreenOrientation(this);
		}
		setContentView(R.layout.setting);
		addPreferencesFromResource(R.xml.pref);
		mResolver = getContentResolver();
		mFakeWebViewForCacheDeleting = new WebView(this);

		// The privacy dialog is built once and reused for every click, so its checkbox states
		// carry over between showings within this activity.
		final View dialogView = getLayoutInflater().inflate(R.layout.delete_privacy_data_dialog, null);
		final CheckBox deleteHistoryCheckbox = (CheckBox)dialogView.findViewById(R.id.delete_history_checkbox);
		final CheckBox deleteCookieCheckbox = (CheckBox)dialogView.findViewById(R.id.delete_cookie_checkbox);
		final CheckBox deleteCacheCheckbox = (CheckBox)dialogView.findViewById(R.id.delete_cache_checkbox);

		mDeleteHistoryDialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.pref_label_cookie_and_history)
		.setView(dialogView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// If no box is ticked, nothing runs and no VacuumTask is started.
				if (deleteHistoryCheckbox.isChecked() || deleteCookieCheckbox.isChecked() || deleteCacheCheckbox.isChecked()) {
					// The checkbox states are read inside the job, when VacuumTask runs it, not at
					// the moment OK is pressed.
					new VacuumTask(ICalbeniaAdvancedSettingsActivity.this).execute(new Runnable() {
						public void run() {
							if (deleteHistoryCheckbox.isChecked()) {
								CalbeniaBrowser.clearHistory(mResolver);
							}
							if (deleteCookieCheckbox.isChecked()) {
								CookieManager cookieManager = CookieManager.getInstance();

								// CookieManager is the process-wide cookie store, so this clears
								// cookies for every WebView in the app.
								cookieManager.removeAllCookie();
							}
							if (deleteCacheCheckbox.isChecked()) {
								// VacuumTask runs this job in the background; WebView calls belong on the UI thread
								runOnUiThread(new Runnable() {
									public void run() {
										mFakeWebViewForCacheDeleting.clearCache(true);
									}
								});
							}
						}

					}, null, null);
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel only closes the dialog; the ticked boxes stay as they were for the next
			// showing.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.create();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	/**
	 * Keys are compared with string resources. A handled key returns true so the framework does
	 * nothing more, and any other key falls through to the default handling.
	 */
	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
		if (preference.getKey().equals(getString(R.string.pref_key_delete_privacy_data))) {
			mDeleteHistoryDialog.show();
		} else if (preference.getKey().equals(getString(R.string.pref_key_user_agent))) {
			doShowUserAgentDialog();
		} else if (preference.getKey().equals(getString(R.string.pref_key_saved_passwords))) {
			doShowSavedPasswordsDialog();
		} else if (preference.getKey().equals(getString(R.string.pref_key_set_default_browser))) {
			doShowDefaultBrowserDialog();
		} else {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return true;
	}

	/**
	 * Each row is built by hand: a label, an Edit button on the last row only, and a radio button
	 * that is always the row's last child.
	 */
	private void doShowUserAgentDialog() {
		final PreferenceValueUtils.PreferenceValueHolder preferenceValueHolder = PreferenceValueUtils.getPreferenceValueHolder(this);
		// The value and label arrays are parallel and their last slot is the custom entry, so the
		// value array's last element is overwritten with the stored custom string.
		final String[] userAgentValues = getResources().getStringArray(R.array.user_agent_value);
		final String[] userAgentLabels = getResources().getStringArray(R.array.user_agent_label);
		final String selectedUserAgentString = preferenceValueHolder.getUserAgentString();
		customUserAgentString = preferenceValueHolder.getCustomUserAgentString();
		userAgentValues[userAgentValues.length - 1] = customUserAgentString;

		// Row 0 is used when nothing is stored or the stored string matches no entry; for example,
		// with three values and a stored string equal to the second, userAgentIndex becomes 1.
		userAgentIndex = 0;
		if (!TextUtils.isEmpty(selectedUserAgentString)) {
			for (int i = 0, len = userAgentValues.length; i < len; i++) {
				if (selectedUserAgentString.equals(userAgentValues[i])) {
					userAgentIndex = i;
					break;
				}
			}
		}

		// A non-empty custom string is shown after the last label, so last label L with custom
		// text abc reads L (abc).
		if (!customUserAgentString.equals("")) {
			int lastIndex = userAgentLabels.length - 1;
			userAgentLabels[lastIndex] = userAgentLabels[lastIndex] + " (" + customUserAgentString + ")";
		}

		ScrollView scrollList = new ScrollView(this);
		final LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		list.setPadding(5, 5, 5, 5);
		// Clicking the list clears every radio button; the clicked row then checks its own
		list.setOnClickListener(
				new OnClickListener(){

					@Override
					public void onClick(View v) {
						// This depends on the radio button being the last child of every row.
						for(int i = 0; i < list.getChildCount(); i++) {
							final LinearLayout ll = (LinearLayout) list.getChildAt(i);
							((RadioButton) ll.getChildAt(ll.getChildCount() - 1)).setChecked(false);
						}
					}
				}
				);

		for (int i = 0; i < userAgentLabels.length; i++) {
			final LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView tv = new TextView(this);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			tv.setLayoutParams(llParams);
			tv.setText(userAgentLabels[i]);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(tv);
			
			// Only the last, custom row gets an Edit button, placed between its label and its
			// radio button.
			if (i == userAgentLabels.length - 1) {
				Button b = new Button(this);
				b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				b.setGravity(Gravity.CENTER_VERTICAL);
				b.setText(R.string.edit);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The current choice is saved before the editor opens so it is not lost.
						// The editor rebuilds a fresh list when confirmed, so this dialog is
						// closed.
						saveUserAgent(userAgentValues);
						doShowCustomUserAgentDialog(customUserAgentString);
						userAgentDialog.dismiss();
					}
				});
				row.addView(b);
			}

			RadioButton rb = new RadioButton(this);
			rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			rb.setGravity(Gravity.CENTER_VERTICAL);
			// Not clickable, so taps reach the row's listener, which keeps the checked state and
			// userAgentIndex in step.
			rb.setClickable(false);
			if (i == userAgentIndex) {
				rb.setChecked(true);
			}
			row.addView(rb);

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the parent runs the list listener that unchecks every row before
					// this row checks itself, which gives single selection; the index is the row's
					// position in the list.
					LinearLayout parent = (LinearLayout) row.getParent();
					parent.performClick();
					userAgentIndex = parent.indexOfChild(row);
					((RadioButton) row.getChildAt(row.getChildCount() - 1)).setChecked(true);
				}
			});
			list.addView(row);
		}
		scrollList.addView(list);

		// A new dialog is created on each call, and only OK saves. Backing out leaves the stored
		// agent unchanged, though userAgentIndex keeps the last tapped row.
		userAgentDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.menu_user_agent)
		.setView(scrollList)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveUserAgent(userAgentValues);
			}
		})
		.create();
		userAgentDialog.show();
	}

	/**
	 * Turns userAgentIndex into the string stored through PreferenceValueUtils: index 0 is
	 * adjusted to the device, the last index takes customUserAgentString instead of the array
	 * slot, and every other index is taken as is.
	 */
	private void saveUserAgent(String[] userAgentValues) {
		String userAgentValue;
		if (userAgentIndex == 0) {
				// The default entry carries a fixed Android version that is swapped for the device's
				String androidOS = Build.VERSION.RELEASE;
				// For example, on a device whose release is 12, each occurrence of 2.3.3 in the
				// default value becomes 12.
				userAgentValue = userAgentValues[userAgentIndex].replaceAll("2.3.3", androidOS);

		} else if (userAgentIndex == userAgentValues.length - 1) {
			userAgentValue = customUserAgentString;
		} else {
			userAgentValue = userAgentValues[userAgentIndex];
		}
		Log.i("iCalbenia userAgent", userAgentValue);

		PreferenceValueUtils.saveUserAgentString(this, userAgentValue);
	}

	/**
	 * Multi-line editor for the custom agent, three lines tall, scrolling up to ten. OK stores the
	 * text and rebuilds the user-agent list so the new label shows. Dismissing without OK keeps
	 * the old string and does not reopen the list.
	 */
	private void doShowCustomUserAgentDialog(final String oldCustomUserAgent) {
		final EditText text = new EditText(this);
		text.setInputType(
				InputType.TYPE_TEXT_FLAG_MULTI_LINE
				);
		text.setHorizontallyScrolling(false);
		text.setVerticalScrollBarEnabled(true);
		text.setGravity(Gravity.TOP);
		text.setLines(3);
		text.setMaxLines(10);
		text.setText(oldCustomUserAgent);
		// Inside the listener, this refers to the anonymous class, so the activity is captured
		// here.
		final ICalbeniaAdvancedSettingsActivity activity = this;
		AlertDialog customAgentDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.menu_user_agent)
		.setView(text)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				customUserAgentString = text.getText().toString();

				PreferenceValueUtils.saveCustomUserAgentString(activity, customUserAgentString);
				doShowUserAgentDialog();
			}
		}).create();
		customAgentDialog.show();
	}

	/**
	 * The local hosts and ids shadow the fields of the same name, so this method reads only host
	 * and _id and leaves the fields untouched.
	 */
	private void doShowSavedPasswordsDialog() {
		SQLiteDatabase db = null;
		Cursor c = null;
		String[] hosts = {};
		int ids[] = {};

		try {
			// The database is opened read-only and closed in finally; all changes go through
			// WebViewDatabase and WebView instead.
			db = SQLiteDatabase.openDatabase(this.getApplicationContext().getDatabasePath("webview.db").toString(), null, SQLiteDatabase.OPEN_READONLY);
			c = db.query("password",null,null,null,null,null,null);
			c.moveToFirst();

			hosts = new String[c.getCount()];
			ids = new int[c.getCount()];
			// Rows are stored at the cursor position, so array slot i holds row i.
			if (!c.isAfterLast()) {
				do {
					hosts[c.getPosition()] = c.getString(c.getColumnIndex("host"));
					ids[c.getPosition()] = c.getInt(c.getColumnIndex("_id"));

					for (int i = 0; i < c.getColumnCount(); i++) {
						if (!"password".equals(c.getColumnName(i))) {
							Log.e(c.getPosition() + " " + c.getColumnName(i), c.getString(i));
						}
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("webview.db", e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			hosts = new String[0];
			ids = new int[0];
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}

		// With no rows, a single placeholder item is shown, and its id of -1 makes clicking it do
		// nothing.
		if (hosts.length < 1) {
			hosts = new String[] {getString(R.string.no_passwords_saved)};
			ids = new int[] {-1};
		} else {
			// Scheme text is stripped for display, longest pattern first so https. is never left
			// as s.; for example, https.example.com is shown as example.com.
			for (int i = 0; i < hosts.length; i++) {
				hosts[i] = hosts[i].replace("https.", "");
				hosts[i] = hosts[i].replace("http.", "");
				hosts[i] = hosts[i].replace("https", "");
				hosts[i] = hosts[i].replace("http", "");
			}
		}
		// ids is reassigned above, so the listener needs a final copy; the tapped position indexes
		// it directly.
		final int[] finalId = ids;
		AlertDialog savedPasswordDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.pref_label_saved_passwords)
		.setItems(hosts, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(finalId[which] != -1) {
					editSavedPasswordDialog(finalId[which]);
					dialog.dismiss();
				}
			}
		})
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.create();

		savedPasswordDialog.show();
	}

	/**
	 * Re-reads the whole password table into the field arrays and records in index the row whose
	 * _id equals id, then shows an editor whose buttons rewrite the table from those arrays.
	 */
	private void editSavedPasswordDialog(int id) {
		Log.e("id to change", "" + id);
		String username = "";
		String password = "";

		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(this.getApplicationContext().getDatabasePath("webview.db").toString(), null, SQLiteDatabase.OPEN_READONLY);
			c = db.query("password",null,null,null,null,null,null);
			c.moveToFirst();

			// These assign the fields, and the OK and delete handlers below read them later.
			ids = new int[c.getCount()];
			hosts = new String[c.getCount()];
			usernames = new String[c.getCount()];
			passwords = new String[c.getCount()];
			if (!c.isAfterLast()) {
				do {
					ids[c.getPosition()] = c.getInt(c.getColumnIndex("_id"));
					hosts[c.getPosition()] = c.getString(c.getColumnIndex("host"));
					usernames[c.getPosition()] = c.getString(c.getColumnIndex("username"));
					passwords[c.getPosition()] = c.getString(c.getColumnIndex("password"));
					Log.e("position" + c.getPosition(), "id " + id + " ids " + ids[c.getPosition()]);
					// If no row has this id, username and password stay empty and index keeps its
					// previous value.
					if (id == ids[c.getPosition()]) {
						username = c.getString(c.getColumnIndex("username"));
						password = c.getString(c.getColumnIndex("password"));
						index = c.getPosition();
						Log.e("seted values", username + " " + index);
					}

					for (int i = 0; i < c.getColumnCount(); i++) {
						if (!"password".equals(c.getColumnName(i))) {
							Log.e(c.getPosition() + " " + c.getColumnName(i), c.getString(i));
						}
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("webview.db", e.getMessage());
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}

		final TextView labelUsername = new TextView(this);
		labelUsername.setTextColor(Color.WHITE);
		final TextView labelPassword = new TextView(this);
		labelPassword.setTextColor(Color.WHITE);
		labelUsername.setText(R.string.username_change);
		labelPassword.setText(R.string.password_change);
		final EditText textUsername = new EditText(this);
		final EditText textPassword = new EditText(this);
		textPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		textUsername.setText(username);
		textPassword.setText(password);
		final LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(8, 8, 8, 8);
		ll.addView(labelUsername,0);
		ll.addView(textUsername,1);
		ll.addView(labelPassword,2);
		ll.addView(textPassword,3);
		AlertDialog changePasswordDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.pref_label_saved_passwords)
		.setView(ll)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The fields are found by their position in ll (1 for username, 3 for password),
				// matching the insert order above.
				final EditText textUsername = (EditText)ll.getChildAt(1);
				final EditText textPassword = (EditText)ll.getChildAt(3);
				usernames[index] = textUsername.getText().toString();
				passwords[index] = textPassword.getText().toString();

				// Rewrite all saved credentials, with the edited entry replaced
				WebViewDatabase.getInstance(ICalbeniaAdvancedSettingsActivity.this.getApplicationContext()).clearUsernamePassword();
				// Each row is saved through a new WebView on the application context. ids.length
				// bounds all four arrays because they were allocated with the same count.
				for(int i = 0; i < ids.length; i++) {
					new WebView(ICalbeniaAdvancedSettingsActivity.this.getApplicationContext()).savePassword(hosts[i],usernames[i],passwords[i]);
				}
				dialog.dismiss();
				// Reopening the list re-reads the database, so it reflects the rewritten store.
				doShowSavedPasswordsDialog();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Cancel writes nothing and goes back to the freshly read host list.
				doShowSavedPasswordsDialog();
			}
		})
		.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Rewrite all saved credentials except the selected one
				WebViewDatabase.getInstance(ICalbeniaAdvancedSettingsActivity.this.getApplicationContext()).clearUsernamePassword();
				for(int i = 0; i < ids.length; i++) {
					if (i != index)
						new WebView(ICalbeniaAdvancedSettingsActivity.this.getApplicationContext()).savePassword(hosts[i],usernames[i],passwords[i]);
				}
				dialog.dismiss();
				doShowSavedPasswordsDialog();
			}
		})
		.create();
		changePasswordDialog.show();
	}

    /**
     * Asks DefaultBrowserUtils which schemes already resolve to this app's launch intent and ticks
     * the matching rows.
     */
    void doShowDefaultBrowserDialog(){
    	final Intent intent = getPackageManager().getLaunchIntentForPackage(
    			getPackageName()
    			);
    	int defaults = DefaultBrowserUtils.checkDefaults(getPackageManager(), intent);
    	final View dialogView = getLayoutInflater().inflate(R.layout.default_browser_dialog, null);
    	final CheckedTextView defaultHttp = (CheckedTextView) dialogView.findViewById(R.id.default_http);
    	final CheckedTextView defaultHttps = (CheckedTextView) dialogView.findViewById(R.id.default_https);
    	final TextView defaultReset = (TextView) dialogView.findViewById(R.id.default_reset);
    	// 1: default for http, 2: default for https, 3: default for both
    	if (defaults == 1 || defaults == 3) {
    		defaultHttp.setChecked(true);
    	}
    	if (defaults == 2 || defaults == 3) {
    		defaultHttps.setChecked(true);
    	}
    	// Tapping a ticked row shows the clear-defaults dialog; tapping an unticked row hands off
    	// to DefaultBrowserUtils.startResolver.
    	defaultHttp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setDefaultDialog is assigned below before show(), so it is set before any click
				// can arrive.
				setDefaultDialog.dismiss();
				if (defaultHttp.isChecked()) {
					doShowClearDefaultsDialog();
				} else {
					DefaultBrowserUtils.startResolver(ICalbeniaAdvancedSettingsActivity.this);
				}
			}
		});
    	defaultHttps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDefaultDialog.dismiss();
				if (defaultHttps.isChecked()) {
					doShowClearDefaultsDialog();
				} else {
					DefaultBrowserUtils.startResolverHttps(ICalbeniaAdvancedSettingsActivity.this);
				}
			}
		});
    	defaultReset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setDefaultDialog.dismiss();
				doShowClearDefaultsDialog();
			}
		});
    	// The only button sits in the positive slot but carries the cancel label and just closes
    	// the dialog.
    	setDefaultDialog = new AlertDialog.Builder(this)
    	.setTitle(R.string.set_default_browser)
    	.setView(dialogView)
    	.setPositiveButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            	dialogInterface.dismiss();
            }
        })
	    .create();
    	setDefaultDialog.show();
    }

	/**
	 * Shows the help text. Tapping the text opens the help link with ACTION_VIEW and closes this
	 * dialog; OK just closes it.
	 */
	void doShowClearDefaultsDialog(){
	    	final TextView view = new TextView(this);
	    	view.setText(R.string.default_browser_alert_content);
	    	view.setTextColor(Color.WHITE);
			view.setPadding(10,10,10,10);
			view.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent browserIntent = new Intent( Intent.ACTION_VIEW,
									Uri.parse(getString(R.string.default_browser_reset_help_link)) );
							startActivity(browserIntent);
							// resetDefaultsDialog is assigned below before show(), so it is set
							// when the text is tapped.
							resetDefaultsDialog.dismiss();
						}
					}
					);
	    	resetDefaultsDialog = new AlertDialog.Builder(this)
	    	.setView(view)
	    	.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialogInterface, int i) {
	            	dialogInterface.dismiss();
	            }
	        })
	    	.create();
	    	resetDefaultsDialog.show();
	    }
}
