/*
 * Stand-in for an Android system service that Robolectric lacks: publishes the
 * "domain_verification" service, so that getSystemService(DomainVerificationManager.class) gives a
 * manager, which ShadowDomainVerificationManager answers. Named under shadows= in
 * robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.content.pm.verify.domain.IDomainVerificationManager;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class DomainVerificationServiceManager extends ShadowServiceManager {
  static {
    addBinderService(
        binderServices, Context.DOMAIN_VERIFICATION_SERVICE, IDomainVerificationManager.class);
  }

  /** Declared again so that this class, and its static block, is the one that runs. */
  @Implementation
  protected static IBinder getService(String name) {
    return ShadowServiceManager.getService(name);
  }
}
