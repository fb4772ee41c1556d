/*
 * Holds the options for one biometric authentication request as mutable properties read and
 * written through getters and setters; every property except reason may stay unset, while reason
 * must be assigned before it is read.
 */
package app.tauri.biometric;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class AuthOptions {
  private boolean allowDeviceCredential;
  private String cancelTitle;
  /**
   * Boxed so it can stay null, meaning not set, which is a separate state from false.
   */
  private Boolean confirmationRequired;
  private String dataToDecrypt;
  private String dataToEncrypt;
  /**
   * Defaults to 3 when no setter call changes it; the setter does no range check, so zero or
   * negative values are kept as given.
   */
  private int maxAttemps = 3;
  public String reason;
  private String subtitle;
  private String title;

  public final boolean getAllowDeviceCredential() {
    return this.allowDeviceCredential;
  }

  public final String getCancelTitle() {
    return this.cancelTitle;
  }

  public final Boolean getConfirmationRequired() {
    return this.confirmationRequired;
  }

  public final String getDataToDecrypt() {
    return this.dataToDecrypt;
  }

  public final String getDataToEncrypt() {
    return this.dataToEncrypt;
  }

  public final int getMaxAttemps() {
    return this.maxAttemps;
  }

  /**
   * Reading reason before setReason has assigned it throws an uninitialized-property exception
   * through the Kotlin runtime instead of returning null.
   */
  public final String getReason() {
    String reason = this.reason;
    if (reason != null) {
      return reason;
    }
    Intrinsics.throwUninitializedPropertyAccessException("reason");
    throw null;
  }

  public final String getSubtitle() {
    return this.subtitle;
  }

  public final String getTitle() {
    return this.title;
  }

  public final void setAllowDeviceCredential(boolean allowDeviceCredential) {
    this.allowDeviceCredential = allowDeviceCredential;
  }

  public final void setCancelTitle(String cancelTitle) {
    this.cancelTitle = cancelTitle;
  }

  public final void setConfirmationRequired(Boolean confirmationRequired) {
    this.confirmationRequired = confirmationRequired;
  }

  public final void setDataToDecrypt(String dataToDecrypt) {
    this.dataToDecrypt = dataToDecrypt;
  }

  public final void setDataToEncrypt(String dataToEncrypt) {
    this.dataToEncrypt = dataToEncrypt;
  }

  public final void setMaxAttemps(int maxAttemps) {
    this.maxAttemps = maxAttemps;
  }

  public final void setReason(String reason) {
    // Throws on null, so once reason is set it always holds a non-null string.
    Intrinsics.checkNotNullParameter(reason, "<set-?>");
    this.reason = reason;
  }

  public final void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public final void setTitle(String title) {
    this.title = title;
  }
}
