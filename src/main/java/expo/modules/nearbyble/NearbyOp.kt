/*
 * One queued read or write for a peer; the engine fills in the device and counts reconnects in
 * attempts.
 */
package expo.modules.nearbyble

import android.bluetooth.BluetoothDevice
import expo.modules.kotlin.Promise
import java.util.UUID

class NearbyOp(
  val peerId: String,
  val kind: Kind,
  val uuid: UUID,
  val data: ByteArray?,
  val promise: Promise
) {
  enum class Kind { READ, WRITE }
  var device: BluetoothDevice? = null
  var attempts: Int = 0
}
