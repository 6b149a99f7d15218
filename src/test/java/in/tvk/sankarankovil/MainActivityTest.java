/*
 * Tests drive MainActivity through Robolectric the way Android would start it, shaping which
 * browsers exist through the shadow package manager: a Custom Tabs service bound to the stub,
 * plain activities that open https links, or nothing. Each test resolves an intent through the
 * manifest and sets up the activity. It then checks the next started intent's action, URL and
 * package against DestinationPolicy.HOME or the incoming link. The splash helpers read views by
 * child index (0 logo, 1 title, 2 status, 3 Retry), so they depend on that layout order. Some
 * tests step the main looper by hand to control when a bind connects and when the fallback timer
 * fires.
 */
package in.tvk.sankarankovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final ComponentName CHROME = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabs");
  /**
   * DestinationPolicy.validate returns this URL unchanged, as the policy test checks, so tests
   * expect it to be opened as given.
   */
  private static final String LINK = "https://service-portal.example/bills?id=7";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Services and activities registered through this shadow are what MainActivity finds when it
   * queries the PackageManager.
   */
  private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

  /**
   * Registers the service and gives it an ACTION_CUSTOM_TABS_CONNECTION filter so Custom Tabs
   * queries find it. It then routes bindService for that component to the stub's binder; without
   * that last step no bind would ever connect.
   */
  private void addChrome() {
    packages.addServiceIfNotPresent(CHROME);
    packages.addIntentFilterForService(CHROME, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    shadowOf(app).setComponentNameAndServiceForBindService(CHROME, Robolectric.setupService(ChromeCustomTabsService.class).onBind(new Intent()));
  }

  /**
   * Adds an activity whose filter matches the VIEW, BROWSABLE, https intents that link() builds.
   */
  private void addBrowser(String packageName) throws Exception {
    ComponentName browser = new ComponentName(packageName, packageName + ".Browser");
    packages.addActivityIfNotPresent(browser);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme("https");
    packages.addIntentFilterForActivity(browser, filter);
  }

  /** Builds MainActivity as Android starts it: the intent resolved through the manifest. */
  private ActivityController<MainActivity> start(Intent intent) {
    // Resolving with MATCH_DEFAULT_ONLY and asserting the name proves the manifest routes this
    // intent to MainActivity; setClassName then makes the intent explicit for buildActivity.
    ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    assertEquals(MainActivity.class.getName(), target.activityInfo.name);
    return Robolectric.buildActivity(MainActivity.class, intent.setClassName(app, target.activityInfo.name));
  }

  private MainActivity launch() {
    // The launcher intent carries no link, so the activity is expected to open
    // DestinationPolicy.HOME.
    return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
  }

  private static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
  }

  private static ViewGroup splash(MainActivity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static String status(MainActivity activity) {
    return ((TextView) splash(activity).getChildAt(2)).getText().toString();
  }

  private static void assertOpened(MainActivity activity, String url, String packageName) {
    // getNextStartedActivity removes the intent it returns, so each call checks a later launch.
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(url, opened.getDataString());
    assertEquals(packageName, opened.getPackage());
  }

  @Test public void launchShowsSplashAndOpensHomeAsTrustedWebActivity() throws Exception {
    addChrome();
    MainActivity activity = launch();

    ViewGroup splash = splash(activity);
    assertNotNull(((ImageView) splash.getChildAt(0)).getDrawable());
    assertEquals("SAMPLE CENTRE", ((TextView) splash.getChildAt(1)).getText().toString());
    assertTrue(status(activity).contains("Sample People’s Service Centre"));
    assertTrue(((TextView) splash.getChildAt(3)).getText().toString().contains("RETRY"));
    assertNull(activity.getActionBar());
    // The asset_statements meta-data holds a string resource id, and that string must grant
    // handle_all_urls.
    int statements = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("asset_statements");
    assertTrue(app.getString(statements).contains("delegate_permission/common.handle_all_urls"));

    // Peeking leaves the intent queued for assertOpened to consume, while keeping it here to read
    // its extras.
    Intent opened = shadowOf(activity).peekNextStartedActivity();
    assertOpened(activity, DestinationPolicy.HOME, CHROME.getPackageName());
    assertTrue(opened.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));
    assertEquals(Color.rgb(13, 13, 16), opened.getIntExtra(CustomTabsIntent.EXTRA_NAVIGATION_BAR_COLOR, 0));
  }

  @Test public void incomingLinkOpensWhenAcceptedAndHomeWhenRejected() {
    addChrome();
    assertOpened(start(link(LINK)).setup().get(), LINK, CHROME.getPackageName());
    // A non-default port fails validation, so HOME opens instead of the link.
    assertOpened(start(link("https://service-portal.example:8443/")).setup().get(), DestinationPolicy.HOME, CHROME.getPackageName());
  }

  @Test public void destinationPolicyAcceptsOnlyTheSiteOverHttps() {
    // An upper-case scheme and host and the explicit default port 443 are all accepted and
    // returned exactly as given.
    for (String good : new String[] {LINK, "HTTPS://Service-Portal.EXAMPLE/", "https://service-portal.example:443/x"}) {
      assertEquals(good, DestinationPolicy.validate(good));
    }
    // Plain http, another host, user info, port 8443, an unescaped space and null each fall back
    // to HOME.
    for (String bad : new String[] {"http://service-portal.example/", "https://other.example/",
        "https://user@service-portal.example/", "https://service-portal.example:8443/", "https://service-portal.example/a b", null}) {
      assertEquals(DestinationPolicy.HOME, DestinationPolicy.validate(bad));
    }
  }

  @Test public void newLinkWhileOpenBindsAgainAndOpensIt() {
    addChrome();
    ActivityController<MainActivity> controller = start(link(DestinationPolicy.HOME)).setup();
    assertOpened(controller.get(), DestinationPolicy.HOME, CHROME.getPackageName());
    controller.newIntent(link(LINK));
    // Runs the work that newIntent leaves on the main looper, where the fresh bind connects,
    // before checking the second launch.
    shadowOf(Looper.getMainLooper()).idle();
    assertOpened(controller.get(), LINK, CHROME.getPackageName());
  }

  @Test public void withoutChromeTheFirstOtherBrowserOpensTheLink() throws Exception {
    // The app's own package also handles https but is expected to be skipped; of the other two,
    // the first one registered wins.
    addBrowser(app.getPackageName());
    addBrowser("org.example.browser");
    addBrowser("org.example.second");
    MainActivity activity = start(link(LINK)).setup().get();
    assertOpened(activity, LINK, "org.example.browser");
    assertTrue(activity.isFinishing());
  }

  @Test public void aBindThatNeverConnectsFallsBackAfterTenSeconds() throws Exception {
    addChrome();
    addBrowser("org.example.browser");
    // Not made visible: the posted first attempt waits, and Retry binds with nothing else queued.
    ActivityController<MainActivity> controller = start(link(LINK)).create().start().resume();
    splash(controller.get()).getChildAt(3).performClick();
    // Drops the connection callback at the head of the queue, so the bind never connects.
    Message connection = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
    connection.getTarget().removeCallbacks(connection.getCallback());
    // After 9,999 ms nothing has launched yet; one more millisecond reaches 10,000 ms, and the
    // fallback browser opens.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_999));
    assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertOpened(controller.get(), LINK, "org.example.browser");
  }

  @Test public void withNoBrowserTheSplashStaysAndRetryOpensOneInstalledLater() throws Exception {
    // Neither Chrome nor a browser is registered, so nothing can handle the launch.
    MainActivity activity = launch();
    assertTrue(status(activity).contains("Install a web browser"));
    assertFalse(activity.isFinishing());
    assertNull(shadowOf(activity).peekNextStartedActivity());

    addBrowser("org.example.browser");
    // Retry searches again and finds the browser added after launch; the launcher intent carried
    // no link, so HOME opens.
    splash(activity).getChildAt(3).performClick();
    assertOpened(activity, DestinationPolicy.HOME, "org.example.browser");
  }

  @Test public void returningAfterALaunchFinishesTheSplashOnly() {
    addChrome();
    ActivityController<MainActivity> launched = start(link(LINK)).setup();
    assertFalse(launched.get().isFinishing());
    // Chrome's process dies while the splash is still open: the binding is still released.
    shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(CHROME);
    // A pause and resume after a successful launch means the user came back, which finishes the
    // splash.
    assertTrue(launched.pause().resume().get().isFinishing());
    launched.stop().destroy();
    // Destroying the activity must unbind even after the disconnect above.
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

    // With no Chrome and no browser nothing launched, so coming back must not finish the splash.
    packages.removeService(CHROME);
    ActivityController<MainActivity> stuck = start(link(LINK)).setup();
    assertFalse(stuck.pause().resume().get().isFinishing());
  }
}
