// Stand-in for Google Play services' GoogleApiAvailability and ConnectionResult (an app on the device).
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager

object ConnectionResult {
  const val SUCCESS = 0
  const val SERVICE_MISSING = 1
}

class GoogleApiAvailability private constructor() {
  fun isGooglePlayServicesAvailable(context: Context): Int = try {
    context.packageManager.getPackageInfo("com.google.android.gms", 0)
    ConnectionResult.SUCCESS
  } catch (e: PackageManager.NameNotFoundException) {
    ConnectionResult.SERVICE_MISSING
  }

  /**
   * Ignores both codes, showing a fixed AlertDialog; Play services builds the dialog from
   * errorCode.
   */
  fun showErrorDialogFragment(activity: Activity, errorCode: Int, requestCode: Int) {
    AlertDialog.Builder(activity).setMessage("Google Play services is missing").show()
  }

  companion object {
    fun getInstance() = GoogleApiAvailability()
  }
}
