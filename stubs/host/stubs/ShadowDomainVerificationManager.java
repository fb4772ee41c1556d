/*
 * Stand-in for an Android system service that Robolectric lacks: the domain verification
 * manager, answering from the app's own manifest as Robolectric's package manager read it. A host
 * of an https link filter with autoVerify counts as verified; any other as not chosen.
 */
package stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.os.Process;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

@Implements(value = DomainVerificationManager.class, minSdk = 31)
public class ShadowDomainVerificationManager {
  @Implementation
  protected DomainVerificationUserState getDomainVerificationUserState(String packageName)
      throws PackageManager.NameNotFoundException {
    PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
    PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
    Map<String, Integer> hosts = new HashMap<>();
    for (ActivityInfo activity : info.activities == null ? new ActivityInfo[0] : info.activities) {
      for (IntentFilter filter :
          shadowOf(packageManager)
              .getIntentFiltersForActivity(new ComponentName(packageName, activity.name))) {
        if (!filter.hasAction(Intent.ACTION_VIEW)
            || !filter.hasCategory(Intent.CATEGORY_BROWSABLE)
            || !filter.hasDataScheme("https")) {
          continue;
        }
        // Android marks a host verified only after it checks the site's Digital Asset Links file;
        // here autoVerify alone gives VERIFIED, and no host is ever SELECTED by the user.
        int state =
            filter.getAutoVerify()
                ? DomainVerificationUserState.DOMAIN_STATE_VERIFIED
                : DomainVerificationUserState.DOMAIN_STATE_NONE;
        for (Iterator<IntentFilter.AuthorityEntry> it = filter.authoritiesIterator();
            it != null && it.hasNext(); ) {
          hosts.put(it.next().getHost(), state);
        }
      }
    }
    return new DomainVerificationUserState(
        UUID.nameUUIDFromBytes(packageName.getBytes()), packageName, Process.myUserHandle(), true, hosts);
  }
}
