/*
 * Checks whether a package is installed by asking the package manager for its info and treating
 * the not-found exception as absence.
 */
package com.miderex.radio.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

  /** Whether the package manager knows the given package. */
  public static boolean appInstalledOrNot(Context context, String packageName) {
    try {
      context.getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
