/*
 * Shows a splash screen, then opens the checked destination in a Trusted Web Activity through
 * Chrome's Custom Tabs service, or in any installed browser if that fails. onCreate and
 * onNewIntent pass the incoming link through DestinationPolicy, then openApp binds the service and
 * arms a ten-second timeout. The connection callback cancels the timeout and launches the page;
 * otherwise openInBrowser takes over. The flags launched, connecting and bound stop a second
 * launch and a second unbind. After a launch, the activity finishes on the first resume that
 * follows a pause.
 */
package in.tvk.sankarankovil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import java.util.Collections;

public final class MainActivity extends Activity {
  private static final Uri SITE = Uri.parse(DestinationPolicy.HOME);
  /**
   * Always a DestinationPolicy-checked link: it starts as HOME and is replaced in onCreate and
   * onNewIntent.
   */
  private Uri destination = SITE;
  private TextView status;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean bound = false;
  private boolean launched = false;
  private boolean connecting = false;
  private boolean pausedAfterLaunch = false;
  /**
   * Fires ten seconds after a successful bind if nothing has launched yet, and switches to a plain
   * browser.
   */
  private final Runnable timeout = () -> {
    if (!launched) openInBrowser();
  };

  private final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
    @Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
      // A connection that arrives after finishing or after a launch is ignored, so the site opens
      // at most once.
      if (isFinishing() || launched) return;
      handler.removeCallbacks(timeout);
      connecting = false;
      try {
        client.warmup(0L);
        CustomTabsSession session = client.newSession(null);
        if (session == null) { openInBrowser(); return; }

        TrustedWebActivityIntentBuilder builder = new TrustedWebActivityIntentBuilder(destination);
        int color = Color.rgb(13, 13, 16);
        builder.setNavigationBarColor(color);
        builder.setNavigationBarDividerColor(color);
        // Set before the launch call so the catch can reset it; onPause then uses it to record
        // that the page took over.
        launched = true;
        builder.build(session).launchTrustedWebActivity(MainActivity.this);
      } catch (RuntimeException ignored) {
        launched = false;
        openInBrowser();
      }
    }
    // Clears the flags and releases the dead binding without relaunching; Retry can then bind again.
    @Override public void onServiceDisconnected(ComponentName name) {
      connecting = false;
      unbind();
    }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Link data that is null or rejected yields HOME.
    destination = safeDestination(getIntent());
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(30), dp(30), dp(30), dp(30));
    root.setBackgroundColor(Color.rgb(23, 17, 23));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.mipmap.ic_launcher);
    logo.setContentDescription("Sample Centre");
    root.addView(logo, new LinearLayout.LayoutParams(dp(118), dp(118)));

    TextView wordmark = new TextView(this);
    wordmark.setText("SAMPLE CENTRE");
    wordmark.setTextSize(22);
    wordmark.setTextColor(Color.rgb(232, 203, 147));
    wordmark.setGravity(Gravity.CENTER);
    wordmark.setPadding(0, dp(28), 0, dp(10));
    root.addView(wordmark);

    status = new TextView(this);
    status.setText("மாதிரி மக்கள் சேவை மையம்\nSample People’s Service Centre\nApp திறக்கப்படுகிறது…");
    status.setTextSize(13);
    status.setTextColor(Color.rgb(193, 179, 192));
    status.setGravity(Gravity.CENTER);
    root.addView(status);

    Button retry = new Button(this);
    retry.setText("மீண்டும் திறக்க / RETRY");
    retry.setOnClickListener(v -> openApp());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54));
    params.topMargin = dp(26);
    root.addView(retry, params);

    setContentView(root);
    // Posted so the first attempt runs after the view is attached rather than inside onCreate.
    retry.post(this::openApp);
  }

  private static Uri safeDestination(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    return Uri.parse(DestinationPolicy.validate(data == null ? null : data.toString()));
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    destination = safeDestination(intent);
    // Resets all launch state and drops the old binding so the new destination gets a fresh
    // attempt; otherwise openApp would return early.
    launched = false;
    pausedAfterLaunch = false;
    connecting = false;
    handler.removeCallbacks(timeout);
    unbind();
    openApp();
  }

  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  private void openApp() {
    // Ignores repeated Retry taps while an attempt is in progress or already done.
    if (launched || connecting) return;
    // Only Chrome is accepted as the Custom Tabs provider; null means no usable provider was
    // found.
    String customTabsPackage = CustomTabsClient.getPackageName(this, Collections.singletonList("com.android.chrome"), false);
    if (customTabsPackage == null) { openInBrowser(); return; }
    unbind();
    connecting = true;
    status.setText("மாதிரி மக்கள் சேவை மையம்\nSample People’s Service Centre\nApp திறக்கப்படுகிறது…");
    try {
      // A false result means the bind failed, which is handled below.
      bound = CustomTabsClient.bindCustomTabsService(this, customTabsPackage, connection);
    } catch (RuntimeException ignored) {
      openInBrowser();
      return;
    }
    if (bound) {
      handler.postDelayed(timeout, 10_000L);
    } else {
      openInBrowser();
    }
  }

  private void openInBrowser() {
    // Cancels the timeout first so it cannot call this method a second time.
    handler.removeCallbacks(timeout);
    connecting = false;
    unbind();
    Intent view = new Intent(Intent.ACTION_VIEW, destination).addCategory(Intent.CATEGORY_BROWSABLE);
    // A generic https link lists the installed browsers rather than apps claiming the site's links.
    Intent capabilityProbe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")).addCategory(Intent.CATEGORY_BROWSABLE);
    for (ResolveInfo candidate : getPackageManager().queryIntentActivities(capabilityProbe, 0)) {
      // Skips this app so the view intent is never routed back to itself.
      if (getPackageName().equals(candidate.activityInfo.packageName)) continue;
      // Tries each browser in turn: the first that starts ends this activity, and a refusal moves
      // on to the next.
      try { startActivity(new Intent(view).setPackage(candidate.activityInfo.packageName)); finish(); return; }
      catch (ActivityNotFoundException | SecurityException ignored) { }
    }
    // Reached only when no browser accepted the link; the activity stays open for Retry.
    status.setText("பக்கத்தைத் திறக்க முடியவில்லை. ஒரு இணைய உலாவியை நிறுவி மீண்டும் முயற்சிக்கவும்.\nInstall a web browser, then tap Retry.");
  }

  private void unbind() {
    if (!bound) return;
    // A connection that is not registered throws here; the exception is ignored so teardown
    // continues.
    try { unbindService(connection); } catch (IllegalArgumentException ignored) {}
    bound = false;
  }

  @Override protected void onPause() { super.onPause(); if (launched) pausedAfterLaunch = true; }
  /**
   * Finishes on return from the launched page, so the splash is not left behind.
   */
  @Override protected void onResume() { super.onResume(); if (launched && pausedAfterLaunch) finish(); }
  @Override protected void onDestroy() {
    // Removes the timeout and the binding so neither outlives the activity.
    handler.removeCallbacks(timeout);
    unbind();
    super.onDestroy();
  }
}
