/*
 * Launches MainActivity under Robolectric and checks its WebView page: the first URL with its
 * light or dark mode parameter, which tapped links go to another app, load in place or are
 * reloaded with the app's parameters, the back button and back key, the radio panel hiding on
 * scroll, push taps, and the location permission prompt. start() builds the activity, keeps it in
 * the field and waits for the first load, so each test calls it before opened() or
 * requestedPermission(), which read that activity. follow() plays a link tap through the page's
 * WebViewClient. opened() and requestedPermission() each consume intents from the activity's queue
 * of started activities, so the order of their calls matters.
 */
package ar.com.ralvonor.radiopopular.ui.home;

import static ar.com.ralvonor.radiopopular.StationRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import ar.com.ralvonor.radiopopular.R;
import ar.com.ralvonor.radiopopular.StationRule;
import ar.com.ralvonor.radiopopular.views.MainActivity;

import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.onesignal.OneSignal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StationPageTest {
    /**
     * Expected first URL minus its mode parameter; it already has a query, so the tests expect the
     * app to join "&mode=light" or "&mode=dark" with an ampersand.
     */
    private static final String HOME = "https://www.station.example/page/index.html?app=lapopu";

    @Rule
    public StationRule station = new StationRule();

    /**
     * Replaced on every start(), so a second start() in one test points the intent helpers at the
     * new activity.
     */
    private MainActivity activity;

    /**
     * setup() takes the activity through create, start and resume; the page is then returned so
     * tests can read its shadow.
     */
    private WebView start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.webview_widget);
        // getLastLoadedUrl stays null until the app asks the page to load something, so every test
        // starts only after that first load.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        return page;
    }

    /**
     * Calls the client's shouldOverrideUrlLoading as a tapped link would: true means the app dealt
     * with the URL itself and the WebView won't load it, false lets the WebView load it.
     */
    private static boolean follow(WebView page, String url) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        return client.shouldOverrideUrlLoading(page, url);
    }

    /** The next activity the app started, past its permission requests. */
    private Intent opened() {
        // Each getNextStartedActivity call removes one intent from Robolectric's queue, so
        // permission requests, such as the location request made at start, are skipped and the
        // first other intent is returned, or null once the queue is empty.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * Takes the next started intent as a permission request and gives its first permission name,
     * or null if nothing was started; the intent is consumed, so opened() won't see it later.
     */
    private String requestedPermission() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0];
    }

    @Test
    public void homePageIsTheFirstRadiosUrlHomeInLightMode() {
        assertEquals(HOME + "&mode=light", shadowOf(start()).getLastLoadedUrl());
        // The WebViewWidget container must hold exactly one child once the page is set up.
        assertEquals(1, ((WebViewWidget) activity.findViewById(R.id.webview)).getChildCount());
    }

    /**
     * The night qualifier puts the resource configuration in night mode, which the expected URL
     * ties to "&mode=dark".
     */
    @Test
    @Config(qualifiers = "night")
    public void homePageIsInDarkModeAtNight() {
        assertEquals(HOME + "&mode=dark", shadowOf(start()).getLastLoadedUrl());
    }

    @Test
    public void socialAndOpenExternalLinksOpenInAnotherAppAndDoNotLoad() {
        WebView page = start();
        // A social-network URL and a link on the station's own host carrying open_external=1: each
        // must be handled by the app and sent out as ACTION_VIEW with the URL unchanged.
        for (String url : new String[] {"https://www.facebook.com/radiopopular", "https://www.station.example/a?open_external=1"}) {
            assertTrue(follow(page, url));
            Intent intent = opened();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // The page's last loaded URL is still the home page, so neither link was loaded in the
        // WebView.
        assertEquals(HOME + "&mode=light", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aLinkWithTheRadiosUrlParamLoadsInPlace() {
        WebView page = start();
        // The page loads this link itself, and no other activity is started for it.
        assertFalse(follow(page, "https://www.station.example/page/news.html?app=lapopu"));
        assertNull(opened());
    }

    @Test
    public void aLinkWithoutUrlParamThatNoAppTakesIsReloadedWithTheParams() {
        WebView page = start();
        // Handled by the app, which loads the URL again: the existing query "x=1" is kept and
        // "&app=lapopu&mode=light" is appended to it.
        assertTrue(follow(page, "https://www.station.example/page/contact.html?x=1"));
        assertEquals("https://www.station.example/page/contact.html?x=1&app=lapopu&mode=light", shadowOf(page).getLastLoadedUrl());
        assertNull(opened());
    }

    @Test
    public void theBackButtonShowsWithHistoryAndGoesBackAsDoesTheBackKey() {
        WebView page = start();
        View back = activity.findViewById(R.id.webview_back);
        // Hidden at first, since the shadow reports no history to go back to.
        assertEquals(View.GONE, back.getVisibility());
        ShadowWebView shadow = shadowOf(page);
        shadow.setCanGoBack(true);
        // The shadow loads no real page, so the page-start callback is fired by hand after
        // canGoBack is made true; idling the main looper then runs any posted visibility change
        // before the assert.
        shadow.getWebViewClient().onPageStarted(page, "https://www.station.example/page/news.html", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, back.getVisibility());

        // The click is the first goBack call and the back key below is the second, giving the two
        // invocations checked at the end.
        back.performClick();
        // The back key reaches the page's key listener, as a View's key dispatch hands it on.
        Object listeners = ReflectionHelpers.callInstanceMethod(page, "getListenerInfo");
        // View has no public getter for its key listener, so it is read through View's hidden
        // getListenerInfo and that holder's mOnKeyListener field.
        View.OnKeyListener keys = ReflectionHelpers.getField(listeners, "mOnKeyListener");
        // The listener must consume the back key, returning true.
        assertTrue(keys.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, shadow.getGoBackInvocations());
    }

    @Test
    public void scrollingUpHidesTheRadioPanelAndScrollingDownShowsIt() {
        start();
        WebViewWidget widget = activity.findViewById(R.id.webview);
        View panel = activity.findViewById(R.id.radio_panel);
        // A full drag: touch down, scroll to y=80 while dragging (not the first scroll), then
        // release moving up.
        widget.onDownMotionEvent();
        widget.onScrollChanged(80, false, true);
        widget.onUpOrCancelMotionEvent(ScrollState.UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());

        // A release marked DOWN, with no further scroll, must bring the panel back.
        widget.onUpOrCancelMotionEvent(ScrollState.DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void aPushOpensOutsideWithOpenExternalInsideWithoutAndNothingWithNoUrl() {
        start();
        String outside = "https://www.station.example/promo?open_external=1";
        // Registers a browser activity for ACTION_VIEW of the outside URL only, so the package
        // manager can resolve that URL.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(outside)), browser);

        // openedFromPush hands the URL to each click listener the app added, as a tapped push
        // would.
        OneSignal.getNotifications().openedFromPush(outside);
        Intent intent = opened();
        assertEquals(outside, intent.getDataString());
        // CustomTabsIntent puts EXTRA_SESSION in its intent, so its absence here marks a plain
        // view intent and its presence below marks a Custom Tab.
        assertFalse(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        OneSignal.getNotifications().openedFromPush("https://www.station.example/promo");
        intent = opened();
        assertEquals("https://www.station.example/promo", intent.getDataString());
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // A push with no URL starts no activity.
        OneSignal.getNotifications().openedFromPush(null);
        assertNull(opened());
    }

    @Test
    public void locationIsAskedAtStartAndAfterTheExplanationWhenOneIsDue() {
        start();
        // The first start asks for fine location straight away; reading it consumes that request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, requestedPermission());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With the rationale flag set, a fresh activity must show its explanation dialog instead
        // of asking at once.
        start();
        assertNull(requestedPermission());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button, idling the main looper lets the request be made before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, requestedPermission());
    }
}
