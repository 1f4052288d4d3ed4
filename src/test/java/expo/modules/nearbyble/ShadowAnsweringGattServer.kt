package expo.modules.nearbyble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattServer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer

/** Robolectric's GATT server, which also keeps the status of each answer that the engine sends. */
@Implements(BluetoothGattServer::class)
class ShadowAnsweringGattServer : ShadowBluetoothGattServer() {
  val answers = ArrayList<Pair<Int, String?>>()

  @Implementation
  override fun sendResponse(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
    // The answer is recorded before the shadow's sendResponse runs, so it counts even if that call
    // returns false.
    answers.add(status to value?.toString(Charsets.UTF_8))
    return super.sendResponse(device, requestId, status, offset, value)
  }
}
