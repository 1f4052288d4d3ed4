/*
 * Tests the receiving side of NearbyBle: the phone advertises the Nearby service, and its GATT
 * server answers a remote phone's reads of PROFILE and CARD and its writes to NOTICE. Robolectric
 * neither adds the service nor plays the remote phone, so the test calls the server's callback
 * directly as the peer would, and ShadowAnsweringGattServer records the status and text of each
 * response the engine sends. startAdvertising must run first in each GATT test, since it sets
 * server, phone and service for read and write. Those two take the newest entry in answers as
 * their result, so they rely on the engine answering each request.
 */
package expo.modules.nearbyble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.ParcelUuid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAnsweringGattServer::class])
class NearbyBleReceivingTest : NearbyBleHarness() {
  private val peer = ShadowBluetoothDevice.newInstance("0A:0B:0C:0D:0E:0F")
  private lateinit var server: BluetoothGattServer
  private lateinit var service: BluetoothGattService
  private lateinit var phone: BluetoothGattServerCallback
  /**
   * Evaluated on each use, so it follows whichever server startAdvertising last stored.
   */
  private val answers get() = Shadow.extract<ShadowAnsweringGattServer>(server).answers

  private fun characteristic(uuid: UUID) = service.getCharacteristic(uuid)

  /** Starts receiving, playing what Robolectric's radio doesn't: the service being added. */
  private fun startAdvertising(name: String, adv: String): RecordingPromise {
    val promise = callAsync("startAdvertising", name, adv)
    server = gattServer()!!
    phone = shadowOf(server).gattServerCallback
    service = server.getService(NearbyUuids.SERVICE)
    // The promise waits for the service to be added, which Robolectric never reports on its own.
    assertFalse(promise.settled)
    // This plays the platform's confirmation; idle() then lets the engine start advertising and
    // settle the promise.
    phone.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service)
    idle()
    val advertised = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
    assertEquals(listOf(ParcelUuid(NearbyUuids.SERVICE)), advertised.serviceUuids)
    return promise
  }

  private fun read(uuid: UUID, offset: Int): Pair<Int, String?> {
    // answers.size serves as the request id, so each request gets the next id in sequence.
    phone.onCharacteristicReadRequest(peer, answers.size, offset, characteristic(uuid))
    return answers.last()
  }

  private fun write(offset: Int, text: String, prepared: Boolean = false, uuid: UUID = NearbyUuids.NOTICE): Int {
    // After the characteristic come preparedWrite, responseNeeded, offset and value;
    // responseNeeded is true so that the engine is asked for a response to record.
    phone.onCharacteristicWriteRequest(peer, answers.size, characteristic(uuid), prepared, true, offset, text.toByteArray())
    return answers.last().first
  }

  @Test
  fun getStateFollowsTheRadioPermissionsAndFeature() {
    assertEquals("poweredOn", module.call("getState"))
    shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
    assertEquals("poweredOff", module.call("getState"))
    // The checks are ordered: with the radio off, a missing advertise permission still gives
    // unauthorized, and a missing LE feature overrides both.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
    assertEquals("unauthorized", module.call("getState"))
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
    assertEquals("unsupported", module.call("getState"))
  }

  @Test
  fun callsArrivingAtOnceShareOneEngine() {
    // The first call builds an engine so that engineThread() has a thread to find.
    module.call("getState")
    repeat(20) {
      val old = engineThread()
      // Destroy ends the engine and join waits for its thread, so each round starts with no
      // engine.
      module.destroy()
      old.join()
      // Both threads wait at the barrier, so getState and startScanning race to create the engine.
      val start = CyclicBarrier(2)
      listOf({ module.call("getState") }, { module.call("startScanning", RecordingPromise()) })
        .map { call -> thread { start.await(); call() } }
        .forEach { it.join() }
    }
    // Engines are counted by their receivers for radio state changes: after 20 destroy-and-race
    // rounds exactly one must remain, so destroyed engines unregister theirs and racing calls
    // never build two.
    val engines = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) }
    assertEquals(1, engines)
  }

  @Test
  fun advertisesAndServesTheProfileAndCard() {
    val promise = startAdvertising("Ann", """{"tel":"555"}""")
    assertTrue(promise.settled)
    assertEquals(null, promise.code)
    assertEquals(
      listOf(NearbyUuids.PROFILE, NearbyUuids.CARD, NearbyUuids.NOTICE),
      service.characteristics.map { it.uuid })

    assertEquals(BluetoothGatt.GATT_SUCCESS to "Ann", read(NearbyUuids.PROFILE, 0))
    assertEquals(BluetoothGatt.GATT_SUCCESS to """{"tel":"555"}""", read(NearbyUuids.CARD, 0))
    // A read at offset 1 of "Ann" gives the tail "nn"; offset 4 lies past the 3-byte value, so it
    // gets GATT_INVALID_OFFSET and no bytes.
    assertEquals(BluetoothGatt.GATT_SUCCESS to "nn", read(NearbyUuids.PROFILE, 1))
    assertEquals(BluetoothGatt.GATT_INVALID_OFFSET to null, read(NearbyUuids.PROFILE, 4))

    // updateAdvertisedData is synchronous and changes what the next read of PROFILE returns.
    module.call("updateAdvertisedData", "Bea", "{}")
    assertEquals(BluetoothGatt.GATT_SUCCESS to "Bea", read(NearbyUuids.PROFILE, 0))

    module.call("stopAdvertising")
    idle()
    // After stopAdvertising a read must get no successful response, whether the engine refuses it
    // or sends nothing; the earlier answers are skipped.
    val answered = answers.size
    read(NearbyUuids.PROFILE, 0)
    assertTrue(answers.drop(answered).none { it.first == BluetoothGatt.GATT_SUCCESS })
    assertTrue(shadowOf(server).isClosed)
  }

  @Test
  fun refusesAProfileOver512Bytes() {
    // 513 bytes is one over the 512 limit, so the promise rejects and no GATT server is opened.
    val promise = callAsync("startAdvertising", "A".repeat(513), "{}")
    assertEquals("ERR_NEARBY_BLE", promise.code)
    assertEquals(null, gattServer())
  }

  @Test
  fun receivesNotices() {
    startAdvertising("Ann", "{}")
    // A write that is not prepared, at offset 0, delivers its text at once as one onNotice event.
    assertEquals(BluetoothGatt.GATT_SUCCESS, write(0, "Hello there"))
    assertEquals(listOf(mapOf("payload" to "Hello there")), events("onNotice"))

    // Parts arrive out of order and are joined by their offsets.
    assertEquals(BluetoothGatt.GATT_SUCCESS, write(6, "Ann", prepared = true))
    assertEquals(BluetoothGatt.GATT_SUCCESS, write(0, "Hello ", prepared = true))
    // Executing with true commits the staged parts: "Hello " fills bytes 0 to 5 and "Ann" bytes 6
    // to 8, giving "Hello Ann" as the second event.
    phone.onExecuteWrite(peer, 99, true)
    assertEquals(mapOf("payload" to "Hello Ann"), events("onNotice").last())
    assertEquals(2, events("onNotice").size)
  }

  @Test
  fun refusesAStagedNoticeOver512BytesAndDropsOneWithAGap() {
    startAdvertising("Ann", "{}")
    assertEquals(BluetoothGatt.GATT_SUCCESS, write(0, "a".repeat(300), prepared = true))
    // 300 staged bytes plus 213 at offset 300 make 513, one over 512, so this part is refused, and
    // executing with false then drops the 300 already staged.
    assertEquals(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, write(300, "b".repeat(213), prepared = true))
    phone.onExecuteWrite(peer, 99, false)

    write(0, "ab", prepared = true)
    // "ab" fills bytes 0 and 1 and "cd" starts at 5, leaving bytes 2 to 4 empty, so executing
    // gives no event.
    write(5, "cd", prepared = true)
    phone.onExecuteWrite(peer, 100, true)
    assertEquals(emptyList<Any>(), events("onNotice"))
  }

  @Test
  fun refusesWhatIsNotANotice() {
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
    // Without the advertise permission startAdvertising rejects with its own unauthorized code.
    assertEquals("ERR_NEARBY_BLE_UNAUTHORIZED", callAsync("startAdvertising", "Ann", "{}").code)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)

    startAdvertising("Ann", "")
    // With an empty card, reads of CARD are refused with GATT_READ_NOT_PERMITTED.
    assertEquals(BluetoothGatt.GATT_READ_NOT_PERMITTED to null, read(NearbyUuids.CARD, 0))
    assertEquals(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, write(0, "Bea", uuid = NearbyUuids.PROFILE))
    // A write that is not prepared must start at offset 0, so "tail" at offset 3 is refused as an
    // invalid length.
    assertEquals(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, write(3, "tail"))

    // A peer that drops before it executes leaves nothing staged.
    write(0, "Hello", prepared = true)
    phone.onConnectionStateChange(peer, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    phone.onExecuteWrite(peer, 99, true)
    assertEquals(emptyList<Any>(), events("onNotice"))
  }
}
