/*
 * A stand-in for Chrome's Custom Tabs service, which can't run here: it accepts warmup and
 * newSession, the calls MainActivity makes through CustomTabsClient, and refuses the rest.
 */
package in.tvk.sankarankovil;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

public final class ChromeCustomTabsService extends CustomTabsService {
  /**
   * Returns true without doing any work, whereas Chrome's service warms up its browser process
   * before answering.
   */
  @Override protected boolean warmup(long flags) { return true; }
  @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
  @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return false; }
  @Override protected Bundle extraCommand(String name, Bundle args) { return null; }
  @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }
  @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }
  @Override protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
  @Override protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) { return false; }
  @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) { return false; }
}
