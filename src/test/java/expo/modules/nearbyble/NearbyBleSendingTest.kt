/*
 * Tests the sending side of NearbyBle: scanning reports peers, and readProfile, readCard and
 * sendNotice reach a seen peer by address through a GATT client. Robolectric's scanner and GATT
 * shadows play the remote phone: sight() feeds a scan result to each registered scan callback, and
 * answer() gives the peer's newest BluetoothGatt the Nearby service with PROFILE, CARD and NOTICE
 * and then reports the connection, so whatever waits on the peer settles inside answer(). A peer
 * must be seen by a scan before it can be read or written; timeouts, the radio going off and on,
 * and destroying the module are tested too.
 */
package expo.modules.nearbyble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NearbyBleSendingTest : NearbyBleHarness() {
  private val address = "0A:0B:0C:0D:0E:0F"
  private val peer = ShadowBluetoothDevice.newInstance(address)
  private val scanner get() = shadowOf(adapter.bluetoothLeScanner)

  /** The peer's radio passes a scan, as a phone advertising the Nearby service. */
  private fun sight(device: BluetoothDevice = peer, rssi: Int = -50) {
    // The null record and zero timestamp leave only the device and rssi for the engine to go on.
    scanner.scanCallbacks.forEach { it.onScanResult(0, ScanResult(device, null, rssi, 0)) }
    idle()
  }

  /** The peer accepts the connection and serves the Nearby service with a profile and a card. */
  private fun answer(profile: String = "Ann", card: String = "{}"): BluetoothGatt {
    val service = BluetoothGattService(NearbyUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    for ((uuid, value) in listOf(NearbyUuids.PROFILE to profile, NearbyUuids.CARD to card)) {
      val characteristic = BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, 0)
      @Suppress("DEPRECATION")
      characteristic.value = value.toByteArray()
      service.addCharacteristic(characteristic)
    }
    service.addCharacteristic(BluetoothGattCharacteristic(NearbyUuids.NOTICE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
    // The engine's connection attempt leaves a BluetoothGatt on the shadow device, and the newest
    // one is the one it waits on.
    val gatt = shadowOf(peer).bluetoothGatts.last()
    shadowOf(gatt).addDiscoverableService(service)
    // Reporting the link as made lets the engine go on to discover the service and then read or
    // write.
    shadowOf(gatt).notifyConnection(address)
    idle()
    return gatt
  }

  private fun seePeer() {
    assertTrue(callAsync("startScanning").settled)
    sight()
  }

  @Test
  fun scanningReportsEachPeerAtMostEvery700Ms() {
    val promise = callAsync("startScanning")
    assertTrue(promise.settled)
    assertEquals(null, promise.code)
    sight(rssi = -50)
    assertEquals(listOf(mapOf("id" to address, "rssi" to -50)), events("onPeerSeen"))

    // 300 ms after the first report the peer is not reported again, so -40 is dropped; at 700 ms
    // in total it is, with -45.
    idle(Duration.ofMillis(300))
    sight(rssi = -40)
    assertEquals(1, events("onPeerSeen").size)
    idle(Duration.ofMillis(400))
    sight(rssi = -45)
    assertEquals(mapOf("id" to address, "rssi" to -45), events("onPeerSeen").last())

    module.call("stopScanning")
    idle()
    // stopScanning must unregister the scan callback from the scanner.
    assertTrue(scanner.scanCallbacks.isEmpty())
  }

  @Test
  fun readsAPeersProfileAndCard() {
    seePeer()
    val profile = callAsync("readProfile", address)
    // readProfile waits until the peer answers the connection.
    assertFalse(profile.settled)
    answer(profile = "Ann", card = """{"tel":"555"}""")
    assertEquals("Ann", profile.value)

    val card = callAsync("readCard", address)
    assertEquals("""{"tel":"555"}""", card.value)
    // readCard uses the connection opened for readProfile, so the peer still holds one
    // BluetoothGatt.
    assertEquals(1, shadowOf(peer).bluetoothGatts.size)
  }

  @Test
  fun rejectsAPeerThatIsGoneOrSilent() {
    // An address that no scan has seen is rejected at once.
    val gone = callAsync("readProfile", "ann-42")
    assertEquals("ERR_NEARBY_BLE" to "That person is no longer nearby.", gone.code to gone.message)

    seePeer()
    val silent = callAsync("readProfile", address)
    // The timeout is 12 seconds: at 11,999 ms the read still waits, and 1 ms later it rejects.
    idle(Duration.ofMillis(11_999))
    assertFalse(silent.settled)
    idle(Duration.ofMillis(1))
    assertEquals("ERR_NEARBY_BLE", silent.code)
    assertEquals("That phone didn't respond. Move a little closer and try again.", silent.message)
  }

  @Test
  fun sendsANotice() {
    seePeer()
    val promise = callAsync("sendNotice", address, "Hi Ann")
    val gatt = answer()
    assertTrue(promise.settled)
    assertEquals(null, promise.code)
    // The notice reaches the peer as the UTF-8 bytes of its text.
    assertEquals("Hi Ann", shadowOf(gatt).latestWrittenBytes.toString(Charsets.UTF_8))

    // 513 bytes is one over the 512 limit; it is refused before any new connection, so the peer
    // holds one BluetoothGatt.
    val tooLong = callAsync("sendNotice", address, "x".repeat(513))
    assertEquals("ERR_NEARBY_BLE" to "Message is too large to send.", tooLong.code to tooLong.message)
    assertEquals(1, shadowOf(peer).bluetoothGatts.size)
  }

  @Test
  fun bluetoothOffRejectsWhatIsPendingAndOnRestartsWhatWasWanted() {
    seePeer()
    // Advertising and scanning are both wanted before the radio goes off, so both must come back
    // when it turns on.
    callAsync("startAdvertising", "Ann", "{}")
    val reading = callAsync("readProfile", address)
    val queued = callAsync("sendNotice", address, "Hi")

    setRadio(BluetoothAdapter.STATE_OFF)
    assertEquals(mapOf("state" to "poweredOff"), events("onStateChange").last())
    for (promise in listOf(reading, queued)) {
      assertEquals("ERR_NEARBY_BLE" to "Bluetooth is off.", promise.code to promise.message)
    }
    assertEquals(null, gattServer())

    // Clearing the scanner's callbacks by hand means the one callback counted after power on must
    // come from the engine restarting the scan.
    scanner.scanCallbacks.forEach { adapter.bluetoothLeScanner.stopScan(it) }
    setRadio(BluetoothAdapter.STATE_ON)
    assertEquals(mapOf("state" to "poweredOn"), events("onStateChange").last())
    assertEquals(1, scanner.scanCallbacks.size)
    assertTrue(gattServer()!!.getService(NearbyUuids.SERVICE) != null)
  }

  @Test
  fun destroyingTheModuleStopsTheEngineAndTheNextCallBuildsAnother() {
    seePeer()
    val reading = callAsync("readProfile", address)
    val thread = engineThread()
    module.destroy()
    // The 5 s limit keeps the test from hanging if the thread does not end.
    thread.join(5_000)
    assertFalse(thread.isAlive)
    assertEquals("ERR_NEARBY_BLE" to "Nearby stopped.", reading.code to reading.message)

    // After destroy the next call builds a new engine, so scanning starts again on the same
    // module.
    assertTrue(callAsync("startScanning").settled)
  }
}
