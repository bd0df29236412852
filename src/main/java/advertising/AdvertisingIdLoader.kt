/*
 * Binds to the Play services advertising ID service, waits for its binder, and sends one raw
 * transaction whose reply carries the ID string. The binding is released in finally whether the
 * transaction succeeds or throws. Any failure reaches the caller as an exception rather than a
 * null ID.
 */
package advertising

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Asks Play services' advertising ID service for the ID; blocks, so runs off the main thread. */
object AdvertisingIdLoader {

  class AdvertisingInfo(val id: String?)

  fun load(context: Context): AdvertisingInfo {
    /**
     * onServiceConnected completes this future, possibly with a null binder, which becomes the
     * IOException below.
     */
    val binder = CompletableFuture<IBinder?>()
    val connection = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        binder.complete(service)
      }

      override fun onServiceDisconnected(name: ComponentName?) {}
    }
    val intent = Intent("com.google.android.gms.ads.identifier.service.START")
      .setPackage("com.google.android.gms")
    /**
     * When the bind is refused nothing was bound, so this throws before the try and never calls
     * unbindService.
     */
    if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
      throw IOException("No advertising ID service")
    }
    try {
      // Waits at most 10 seconds; if no connection arrives, get throws TimeoutException.
      val service = binder.get(10, TimeUnit.SECONDS)
        ?: throw IOException("No advertising ID service bound")
      val data = Parcel.obtain()
      val reply = Parcel.obtain()
      // The token must match the interface the service enforces, and code 1 selects the ID call;
      // readException rethrows an error the service wrote before the string.
      data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
      service.transact(1, data, reply, 0)
      reply.readException()
      return AdvertisingInfo(reply.readString())
    } finally {
      context.unbindService(connection)
    }
  }
}
