// Stand-in for Google Play services' advertising ID service, an ad service: answers one made ID.
package com.google.android.gms.ads.identifier

import android.os.Binder
import android.os.Parcel
import java.util.UUID

class AdvertisingIdService : Binder() {
  val id = UUID.randomUUID().toString()

  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    if (code != 1) return super.onTransact(code, data, reply, flags)
    data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
    reply!!.writeNoException()
    reply.writeString(id)
    return true
  }
}
