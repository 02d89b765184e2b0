/*
 * Hosts the React Native screen and routes outside input into it. Shared text and URL intents
 * become events when JavaScript is ready, or are stored on the application as a launch URL until
 * then, while shortcut URIs wait for the React context when needed. Back presses go through an
 * AndroidX dispatcher callback that asks React first and otherwise sends the task to the
 * background. Picture-in-picture changes go to the PiP module and an auto-PiP helper, keyed on
 * whether the webview's fullscreen video view exists. Media delete and rename requests that need
 * user consent keep a callback, and for rename the pending update, in fields until the result
 * returns.
 */
package jp.co.calbenia.android.ilunascape;

import android.app.PictureInPictureParams;
import android.app.RecoverableSecurityException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.reactnativepipandroid.PipAndroidModule;
import com.fendenex.shortcuts.RNShortcutsModule;
import com.zoontek.rnbootsplash.RNBootSplash;

import jp.co.calbenia.android.ilunascape.bridge.LSEventEmitter;
import jp.co.calbenia.android.ilunascape.pip.AutoPipHelper;

public class MainActivity extends ReactActivity {

    public interface RenameMediaCallback {
        void renameResult(boolean result);
    }
    /**
     * Pending rename state is set by requestPermissionRenameMediaItem, read by onActivityResult
     * and reset by cleanRenameMediaData; only one rename can be pending, and a new request
     * overwrites the previous one.
     */
    private RenameMediaCallback renameMediaCallback;
    private Uri fileContentUri;
    private String selection;
    private String[] selectionArgs;
    private ContentValues updatedDetails;
    public AutoPipHelper getAutoPipHelper() {
        return autoPipHelper;
    }

    public interface DeleteMediaCallback {
        void deleteResult(boolean result);
    }

    /**
     * Holds the callback of the latest delete request; a second request before the first result
     * replaces it, so only the newer caller is notified.
     */
    private DeleteMediaCallback deleteMediaCallback;

    /**
     * Request code that ties the rename consent screen's result back to onActivityResult.
     */
    final private static int RENAME_REQUEST_CODE = 11;

    /**
     * The supplier looks up the current React context each time it is invoked, so it can yield
     * null before React has initialized.
     */
    private final AutoPipHelper autoPipHelper =
            new AutoPipHelper(this, () ->
                    getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
            );

    @Override
    public void onBackPressed() {
        // Routes the system back press through the dispatcher so the registered backToReact
        // callback handles it instead of the default Activity behavior.
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Sends the whole task to the background rather than finishing the activity, so the React
        // instance stays alive when nothing else consumes back.
        moveTaskToBack(true);
    }

    /**
     * Registered enabled in onCreate; the React delegate gets the back press first, and only when
     * it reports the press unhandled does the app go to the background.
     */
    private final OnBackPressedCallback backToReact = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (!getReactActivityDelegate().onBackPressed()) {
                invokeDefaultOnBackPressed();
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This method runs only for changes the activity handles itself, so forwarding here is how
        // React Native learns of them.
        getReactInstanceManager().onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called ahead of super.onCreate so the splash is set up before the React view is created.
        RNBootSplash.init(this, R.style.BootTheme);
        // Passing null instead of savedInstanceState means no saved view or fragment state is
        // restored on recreation, so the React tree starts fresh.
        super.onCreate(null);
        getOnBackPressedDispatcher().addCallback(this, backToReact);

        // 下記コードでsoft inputの対策をする
        setupImeInsets();

        // The launch intent goes through both handlers, so an intent carrying a data URI is
        // treated both as URL data and as a shortcut URI.
        handleIntentData(getIntent());
        handleShortcutUri(getIntent());
    }

    private void setupImeInsets() {
        final View rootView = findViewById(android.R.id.content);
        if (rootView == null) return;

        // Pads the content view's bottom by the keyboard height so inputs stay visible, for
        // example 0 to 840 when the keyboard opens and back to 0 when it closes; padding changes
        // only when it differs, and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            if (v.getPaddingBottom() != imeBottom) {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), imeBottom);
            }
            return insets;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        autoPipHelper.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Later intents skip handleShortcutUri, and plain launcher intents or relaunches from
        // recents are ignored so the original intent's data is not opened again.
        super.onNewIntent(intent);
        String action = intent.getAction();
        int flags = intent.getFlags();
        // 履歴から起動された場合は処理しない
        boolean launchedFromHistory = (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (Intent.ACTION_MAIN.equals(action) || launchedFromHistory) {
            return;
        }

        handleIntentData(intent);
    }

    static String trimTypedInput(String input) {
        if (input == null) return null;

        return input.replaceAll("^[\\s\u3000\u200b-\u200d\u2060\ufeff]+|[\\s\u3000\u200b-\u200d\u2060\ufeff]+$", "");
    }

    private void handleIntentData(Intent intent) {
        MainApplication application = MainApplication.shareApplication();
        String action = intent.getAction();
        // Shared text that is a valid URL opens as a URL, and anything else, including null, is
        // sent as text; before JS is ready the value is stored as the launch URL with plain text
        // prefixed "shareText=", and null text is dropped.
        if (Intent.ACTION_SEND.equals(action)) {
            // text data handling
            String extraTextData = trimTypedInput(intent.getStringExtra(Intent.EXTRA_TEXT));

            if (application.isJsInitCompleted()) {
                if (URLUtil.isValidUrl(extraTextData)) {
                    LSEventEmitter.sendOpenUrlEvent(extraTextData, getReferrer());
                } else {
                    LSEventEmitter.sendOpenTextEvent(extraTextData);
                }
            } else {
                if (URLUtil.isValidUrl(extraTextData)) {
                    application.setLaunchUrl(extraTextData);
                } else if (extraTextData != null) {
                    application.setLaunchUrl("shareText=" + extraTextData);
                }
            }
        } else {
            // Other actions use the intent's data URI; null and empty both mean there is nothing
            // to open.
            String urlData = getUrlDataFromIntent(intent);
            if (urlData != null && !urlData.isEmpty()) {
                if (application.isJsInitCompleted()) {
                    LSEventEmitter.sendOpenUrlEvent(urlData, getReferrer());
                } else {
                    application.setLaunchUrl(urlData);
                }
            }

        }
    }

    private void handleShortcutUri(Intent intent) {
        // RNShortcutsModule needs a React context; when none exists yet, a listener waits for
        // initialization and removes itself on the first call so the URI is started only once.
        Uri uri = intent.getData();
        if (uri != null) {
            final ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
            final ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
            if (reactContext != null) {
                RNShortcutsModule module = new RNShortcutsModule((ReactApplicationContext) reactContext);
                module.startApplication(uri);
            }else {
                reactInstanceManager.addReactInstanceEventListener(new ReactInstanceEventListener() {
                    @Override
                    public void onReactContextInitialized(ReactContext context) {
                        reactInstanceManager.removeReactInstanceEventListener(this);
                        RNShortcutsModule module = new RNShortcutsModule((ReactApplicationContext) context);
                        module.startApplication(uri);
                    }
                });
            }
        }
    }

    private String getUrlDataFromIntent(Intent intent) {
        // Returns null when there is no data URI and an empty string if converting it fails; the
        // caller ignores both.
        if (intent == null || intent.getData() == null) {
            return null;
        }
        String url = "";
        try {
            url = intent.getData().toString();
        } catch (Exception e) {
            url = "";
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        //pip mode changed
        try {
            // Failures in the PiP module are swallowed so the auto-PiP helper below is still
            // notified.
            PipAndroidModule.pipModeChanged(isInPictureInPictureMode);
        } catch (Exception e) {
        }
        // True only when PiP is exited while the lifecycle is still CREATED, meaning the activity
        // has not been started again.
        boolean returnedToStartedFromStopped = !isInPictureInPictureMode && getLifecycle().getCurrentState() == Lifecycle.State.CREATED;
        autoPipHelper.onPictureInPictureModeChanged(isInPictureInPictureMode, hasFullscreenVideo(), returnedToStartedFromStopped);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Auto-PiP is attempted only on devices that report the picture-in-picture feature; the
        // helper is told whether fullscreen video is showing.
        final boolean isPIPSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        if (!isPIPSupported) return;
        autoPipHelper.onUserLeaveHint(hasFullscreenVideo());
    }

    /**
     * Fullscreen video is detected by the presence of the webview module's fullscreen video view
     * in the React activity's content view; without a React context the answer is false.
     */
    private boolean hasFullscreenVideo() {
        @Nullable ViewGroup rootView = getRootView();
        return rootView != null
                && rootView.findViewById(com.reactnativecommunity.webview.R.id.focus_video_in_webview_fullscreen) != null;
    }

    @Nullable
    protected ViewGroup getRootView() {
        // Looks up the content view through React's current activity rather than this instance,
        // and returns null until React has a context with an activity.
        final ReactInstanceManager reactInstanceManager =
                getReactNativeHost().getReactInstanceManager();
        final ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext != null && reactContext.getCurrentActivity() != null) {
            return reactContext.getCurrentActivity().findViewById(android.R.id.content);
        } else {
            return null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void enterPipMode(int width, int height) {
        // Non-positive sizes fall back to 380×214, so enterPipMode(0, 720) uses a 380:720 ratio
        // and enterPipMode(-1, -1) uses 380:214.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calculate the aspect ratio of the PiP screen.
            Rational aspectRatio;
            int aspectRatioWidth = width;
            int aspectRatioHeight = height;
            if (aspectRatioWidth <= 0) {
                aspectRatioWidth = 380;
            }
            if (aspectRatioHeight <= 0) {
                aspectRatioHeight = 214;
            }
            aspectRatio = new Rational(aspectRatioWidth, aspectRatioHeight);
            PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
            params.setAspectRatio(aspectRatio).build();
            enterPictureInPictureMode(params.build());
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * AndroidX result API requires; an OK result code reports approval, and any other code reports
     * false.
     */
    private final ActivityResultLauncher<IntentSenderRequest> deleteMediaIntentLauncher =
            registerForActivityResult( new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> {
                        // Notify whether the deletion was approved
                        if (deleteMediaCallback != null) {
                            deleteMediaCallback.deleteResult(result.getResultCode() == RESULT_OK);
                        }
                    }
            );

    public void requestDeleteMediaItem(IntentSenderRequest intentSenderRequest, DeleteMediaCallback deleteCallback) {
        // Stores the callback before launching so the launcher's result handler can reach it.
        deleteMediaCallback = deleteCallback;
        deleteMediaIntentLauncher.launch(intentSenderRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every outcome for the rename code calls the callback at most once and then clears
        // pending state: cancelled consent, missing pending data or an update exception give
        // false, otherwise the result is true when at least one row was updated.
        if (requestCode == RENAME_REQUEST_CODE) {
            boolean isUpdate = false;
            if (resultCode == RESULT_OK) {
                if (fileContentUri != null && selection != null && selectionArgs != null
                        && updatedDetails != null) {
                    try {
                        int updatedRows = getContentResolver().update(fileContentUri,
                                updatedDetails, selection, selectionArgs);
                        if (renameMediaCallback != null) {
                            renameMediaCallback.renameResult(updatedRows > 0);
                        }
                        cleanRenameMediaData();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (renameMediaCallback != null) {
                            renameMediaCallback.renameResult(false);
                        }
                        cleanRenameMediaData();
                    }
                } else {
                    if (renameMediaCallback != null) {
                        renameMediaCallback.renameResult(false);
                    }
                    cleanRenameMediaData();
                }
            } else {
                if (renameMediaCallback != null) {
                    renameMediaCallback.renameResult(false);
                }
                cleanRenameMediaData();
            }
        }
    }

    public void requestPermissionRenameMediaItem(RecoverableSecurityException recoverableSecurityException, Uri uri,
                                                 String selection, String[] selectionArgs, ContentValues updatedDetails,
                                                 RenameMediaCallback renameCallback) {
        // Below Android Q there is no consent flow here, so false is reported at once; otherwise
        // the update arguments are kept and the user-action intent from the exception is launched,
        // and approval reruns the same update in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                renameMediaCallback = renameCallback;
                fileContentUri = uri;
                this.selection = selection;
                this.selectionArgs = selectionArgs;
                this.updatedDetails = updatedDetails;
                startIntentSenderForResult(recoverableSecurityException.getUserAction().getActionIntent().getIntentSender(),
                        RENAME_REQUEST_CODE, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException sendEx) {
                sendEx.printStackTrace();
                // On launch failure the pending state is cleared before notifying, so a later
                // stray result cannot reuse it.
                cleanRenameMediaData();
                renameCallback.renameResult(false);
            }
        } else {
            renameCallback.renameResult(false);
        }
    }

    private void cleanRenameMediaData() {
        // Resetting all five fields means a later result for the rename code, without a new
        // request, finds no data or callback and notifies nobody.
        renameMediaCallback = null;
        fileContentUri = null;
        selection = null;
        selectionArgs = null;
        updatedDetails = null;
    }

    @Override
    protected String getMainComponentName() {
        // Must match the component name registered on the JavaScript side.
        return "PhoebeMobile";
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new DefaultReactActivityDelegate(
            this,
            getMainComponentName(),
            // If you opted-in for the New Architecture, we enable the Fabric Renderer.
            DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }

}
