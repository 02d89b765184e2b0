/*
 * Drives MainActivity under Robolectric and reads what it sent to JS from JsSide.received. Intents
 * that arrive before JS is ready are parked as MainApplication's launch URL. The AppSettingModule
 * initCheck call collects that parked value once. After that, new intents reach JS directly as
 * OpenURL or OpenText events.
 */
package jp.co.calbenia.android.ilunascape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import jp.co.calbenia.android.ilunascape.host.JsSide;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void clear() {
        // JsSide.received is static, so without this each test would also see the previous test's
        // entries.
        JsSide.received.clear();
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        // setup runs create, start and resume. Idling the main looper afterwards lets posted work,
        // such as starting the React root, finish before any assertion runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void launcherStartsTheReactRoot() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(JsSide.context());
        assertTrue(JsSide.received.contains("js AppRegistry.runApplication PhoebeMobile"));
        // A plain launcher start parks nothing.
        assertEquals(null, MainApplication.shareApplication().getLaunchUrl());
    }

    @Test
    public void linksAndTextAreParkedUntilJsIsReadyThenSentAsEvents() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "\u3000 hello \u200b"));
        MainApplication app = MainApplication.shareApplication();
        assertEquals("shareText=hello", app.getLaunchUrl());
        // A VIEW intent arriving before JS is ready replaces the parked text rather than queuing
        // next to it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a")));
        assertEquals("https://example.com/a", app.getLaunchUrl());

        // initCheck hands the parked URL to JS once; from then on intents become events.
        JsSide.call("AppSettingModule", "initCheck", "[]");
        // Calling initCheck a second time must not return the URL again, which shows the parked
        // value is cleared once it is read.
        JsSide.call("AppSettingModule", "initCheck", "[]");
        assertEquals("callback AppSettingModule.initCheck [null,{\"launchUrl\":\"https://example.com/a\"}]",
                JsSide.received.get(JsSide.received.size() - 2));
        assertFalse(JsSide.received.get(JsSide.received.size() - 1).contains("example.com"));

        JsSide.received.clear();
        // Android delivers the intent to this activity and reports the sending app as the referrer.
        ReflectionHelpers.setField(controller.get(), "mReferrer", "com.example.other");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/b"))
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class)));
        ReflectionHelpers.setField(controller.get(), "mReferrer", null);
        // Shared text that is a URL becomes an OpenURL event, while plain words become an OpenText
        // event.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/c"));
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "words"));
        // launcher and history relaunches are ignored
        controller.newIntent(new Intent(Intent.ACTION_MAIN).setData(Uri.parse("https://example.com/d")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/e"))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        // Only entries starting with "event Open" are compared, so other traffic to JS does not
        // matter. The MAIN intent and the history relaunch must add nothing to this list.
        assertEquals(java.util.Arrays.asList(
                "event OpenURL {\"sourceApplication\":\"com.example.other\",\"url\":\"https://example.com/b\"}",
                "event OpenURL {\"sourceApplication\":\"\",\"url\":\"https://example.com/c\"}",
                "event OpenText {\"text\":\"words\"}"),
                JsSide.received.stream().filter(e -> e.startsWith("event Open")).collect(java.util.stream.Collectors.toList()));
    }
}
