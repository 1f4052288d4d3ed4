/*
 * Runs both halves of a Bluetooth LE exchange and reports back through emit. A GATT server and
 * advertiser let peers read this phone's profile and card bytes and write notices, while a scanner
 * reports peers and a queue connects to them as a client to read or write. Public commands post
 * onto the engine's handler and settle Expo promises, and the wantsAdvertising and wantsScanning
 * flags keep the requested state so an adapter broadcast can restart or tear down each role.
 * Outbound work moves through pump, connect, MTU request, discovery, perform and finish, with one
 * timeout per operation. Server read and write requests are answered on their own threads and
 * share only volatile fields and the concurrent prepared-write map with the rest.
 */
package expo.modules.nearbyble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import android.os.SystemClock
import expo.modules.kotlin.Promise
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * MTU requested right after a client connection comes up; service discovery goes ahead whether or
 * not the request is accepted.
 */
private const val REQUESTED_MTU = 185
/**
 * Once a successful operation leaves the queue empty, the client connection is closed this long
 * afterwards unless another operation has started by then.
 */
private const val IDLE_DISCONNECT_MS = 4000L
/**
 * Bound on one outbound operation from pump to finish, covering connecting, the single reconnect,
 * discovery and the read or write itself.
 */
private const val OPERATION_TIMEOUT_MS = 12000L
/**
 * How long to wait for the MTU result before starting discovery anyway.
 */
private const val MTU_FALLBACK_MS = 1500L
/**
 * Cap in bytes on profile data, card data, outbound write data and every incoming notice.
 */
private const val MAX_VALUE_LENGTH = 512
/**
 * Error code for rejected queue operations and oversized advertising data; the other rejections
 * use more specific codes.
 */
private const val ERR = "ERR_NEARBY_BLE"

/**
 * BLE engine for Nearby. State changes and client callbacks run on
 * `handler`'s single thread; GATT server requests are answered on binder
 * threads.
 *
 * Both roles are live at once: this phone advertises its service (receiving)
 * while it scans and connects as a central (sending). Profile and card are
 * served from the advertising side, which also receives notices.
 */
class NearbyBleEngine(
  private val context: Context,
  private val emit: (name: String, event: Map<String, Any?>) -> Unit,
) {
  /**
   * Started at construction; shutdown quits it as the last step of its own posted task.
   */
  private val thread = HandlerThread("nearby-ble").apply { start() }
  private val handler = Handler(thread.looper)

  /**
   * Null when the system service is not a BluetoothManager, in which case adapter is null and
   * currentState reports unsupported.
   */
  private val manager =
    context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
  /**
   * Re-read through the manager on every access rather than cached.
   */
  private val adapter: BluetoothAdapter? get() = manager?.adapter

  // What receivers read from this phone. Written from callers' threads, read
  // from callback threads, so they are volatile byte arrays replaced whole.
  @Volatile private var profileData: ByteArray = ByteArray(0)
  /**
   * An empty array means nothing is published, and read requests for it are refused.
   */
  @Volatile private var cardData: ByteArray = ByteArray(0)

  // Peripheral (advertising) side.
  @Volatile private var gattServer: BluetoothGattServer? = null
  /**
   * True from addService until onServiceAdded runs, so a second publish does not add the service
   * again.
   */
  private var addingService = false
  /**
   * Set once the service was accepted, letting a later publish skip straight to advertising.
   */
  private var serviceReady = false
  /**
   * True while a startAdvertising call waits for its callback; beginAdvertising returns early
   * meanwhile and leaves promises for that callback.
   */
  private var advertisingStarting = false
  /**
   * Set by a successful start or by an already-started failure code; cleared by stop and by any
   * adapter state other than poweredOn.
   */
  private var advertising = false
  // Prepared-write parts per device address, kept until the execute request.
  private val preparedWrites =
    ConcurrentHashMap<String, MutableList<Pair<Int, ByteArray>>>()
  // True desired state, separate from the handles above, so callbacks that
  // arrive after a stop can recognize themselves and clean up.
  @Volatile private var wantsAdvertising = false
  // Start calls waiting on the asynchronous advertise callback.
  private val advertisingPromises = ArrayList<Promise>()

  // Central (scanning) side.
  private var wantsScanning = false
  /**
   * Set only after startScan returned without throwing; cleared on stop, on onScanFailed and when
   * the adapter leaves poweredOn.
   */
  private var scanning = false

  // Scanner cache. Once it holds more than 64 devices, peers unseen for 90 s
  // are pruned.
  private val devices = HashMap<String, BluetoothDevice>()
  /**
   * Elapsed-realtime milliseconds of the latest result per address, compared against the 90 s
   * horizon in pruneDevices.
   */
  private val lastSeen = HashMap<String, Long>()
  /**
   * Holds the time of the last onPeerSeen event, not of the last result.
   */
  private val lastEmitted = HashMap<String, Long>() // ms, for rate limiting

  // Minimum gap between onPeerSeen events for one address.
  private val sightingIntervalMs = 700L

  // Our own outbound operations, strictly one at a time. An idle connection
  // is closed after a delay.
  private val ops = ArrayDeque<NearbyOp>()
  /**
   * Operation in flight; while it is non-null pump starts nothing, and only finish clears it.
   */
  private var current: NearbyOp? = null
  /**
   * Client connection that the next operation reuses when it targets the same address and
   * gattReady is true.
   */
  private var gatt: BluetoothGatt? = null
  /**
   * Address of the open connection; pruneDevices never removes it from the cache.
   */
  private var gattAddress: String? = null
  /**
   * Set when discovery found the Nearby service; also tells the disconnect handler whether this
   * connection ever became usable.
   */
  private var gattReady = false
  /**
   * Lets only the first of onMtuChanged and the fallback start discovery; closeGatt resets it for
   * the next connection.
   */
  private var discoveryStarted = false

  /**
   * Held as fields so removeCallbacks can cancel exactly these posted instances.
   */
  private val timeoutRunnable = Runnable { timedOut() }
  /**
   * Rechecks current when it fires, so a connection that has since been picked up by a new
   * operation stays open.
   */
  private val idleRunnable = Runnable { if (current == null) closeGatt() }
  private val mtuFallbackRunnable = Runnable { discoverServices() }

  // -----------------------------------------------------------------------
  // Adapter state
  // -----------------------------------------------------------------------

  private fun granted(permission: String) =
    context.checkSelfPermission(permission) ==
      PackageManager.PERMISSION_GRANTED

  /**
   * Each check reads the live permission grant, so a change made in Settings takes effect on the
   * next command.
   */
  private fun canScan(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      granted(Manifest.permission.BLUETOOTH_SCAN)
    } else {
      // Before Android 12, scanning needs fine location.
      granted(Manifest.permission.ACCESS_FINE_LOCATION)
    }

  /**
   * Below Android 12 no runtime permission is checked for connecting; the same holds for
   * advertising below.
   */
  private fun canConnect(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      granted(Manifest.permission.BLUETOOTH_CONNECT)

  private fun canAdvertise(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      granted(Manifest.permission.BLUETOOTH_ADVERTISE)

  /** Platform state for the current permission/radio combination. */
  fun currentState(): String {
    // Checks run in order unsupported, unauthorized, then radio state; for example, on Android 12
    // with the radio on but BLUETOOTH_ADVERTISE missing, the result is unauthorized rather than
    // poweredOn.
    val btAdapter = adapter ?: return "unsupported"
    if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      return "unsupported"
    }
    if (!canScan() || !canConnect() || !canAdvertise()) return "unauthorized"
    return when (btAdapter.state) {
      BluetoothAdapter.STATE_ON -> "poweredOn"
      BluetoothAdapter.STATE_OFF -> "poweredOff"
      BluetoothAdapter.STATE_TURNING_ON,
      BluetoothAdapter.STATE_TURNING_OFF -> "resetting"
      else -> "unknown"
    }
  }

  /**
   * The intent's own state extras are ignored; the posted task re-reads everything through
   * currentState on the engine thread.
   */
  private val stateReceiver = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
      handler.post { onAdapterStateChanged() }
    }
  }

  /**
   * Registered once at construction for adapter on/off broadcasts; from Android 13 on, the
   * exported flag is passed explicitly.
   */
  init {
    val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      context.registerReceiver(stateReceiver, filter)
    }
  }

  /**
   * Any state other than poweredOn, including unauthorized and resetting, tears both roles down
   * but leaves wantsAdvertising and wantsScanning as they were, so returning to poweredOn
   * republishes and rescans on its own.
   */
  private fun onAdapterStateChanged() {
    val state = currentState()
    emit("onStateChange", mapOf("state" to state))
    if (state == "poweredOn") {
      if (wantsAdvertising) publishService()
      if (wantsScanning) beginScan()
      return
    }

    // Everything above us is gone now — resolve each pending operation so its
    // promise settles instead of dangling until the GATT timeout.
    advertising = false
    advertisingStarting = false
    scanning = false
    serviceReady = false
    addingService = false
    try { gattServer?.close() } catch (_: Exception) {}
    gattServer = null
    closeGatt()
    // Settles the operation in flight and every queued one; waiting advertising promises are not
    // touched here.
    failAll("Bluetooth is off.")
  }

  fun shutdown() {
    // Runs as one posted task, so commands posted earlier are handled before teardown.
    handler.post {
      wantsAdvertising = false
      wantsScanning = false
      stopAdvertisingNow()
      stopScanNow()
      closeGatt()
      failAll("Nearby stopped.")
      try {
        context.unregisterReceiver(stateReceiver)
      } catch (_: Exception) {
      }
      // quitSafely lets messages already due run but drops delayed ones, such as a pending idle
      // close.
      thread.quitSafely()
    }
  }

  // -----------------------------------------------------------------------
  // Public control-plane commands
  // -----------------------------------------------------------------------

  fun startAdvertising(profile: ByteArray, card: ByteArray, promise: Promise) {
    // Once the sizes pass, the data and wantsAdvertising are stored before the adapter and
    // permission checks, so even a rejected call leaves advertising requested and a later
    // poweredOn state publishes it.
    handler.post {
      if (profile.size > MAX_VALUE_LENGTH ||
        card.size > MAX_VALUE_LENGTH
      ) {
        promise.reject(
          ERR,
          "Receiving details are too large to share.",
          null,
        )
        return@post
      }
      profileData = profile
      cardData = card
      wantsAdvertising = true
      val btAdapter = adapter
      if (btAdapter == null) {
        promise.reject(
          "ERR_NEARBY_BLE_UNSUPPORTED",
          "This phone doesn't support Bluetooth LE.",
          null,
        )
        return@post
      }
      if (!canAdvertise() || !canConnect()) {
        promise.reject(
          "ERR_NEARBY_BLE_UNAUTHORIZED",
          "Allow Nearby devices access for Nearby in Settings.",
          null,
        )
        return@post
      }
      // Bluetooth off: the preference is recorded and the service is
      // published once the adapter turns on.
      if (!btAdapter.isEnabled) {
        promise.resolve()
        return@post
      }
      // If a start is merely in progress, the promise falls through and waits with the others for
      // the advertise callback.
      if (advertising) {
        promise.resolve() // already receiving
        return@post
      }
      // Settled later by resolveAdvertising from whichever step succeeds or fails first.
      advertisingPromises.add(promise)
      publishService()
    }
  }

  /**
   * Runs on the caller's thread without posting; each volatile field is replaced whole, so a
   * concurrent read sees old or new bytes for one characteristic, though profile and card may
   * briefly come from different calls. It never changes wantsAdvertising.
   */
  fun updateAdvertisedData(profile: ByteArray, card: ByteArray) {
    // Oversized values are refused outright rather than truncated.
    if (profile.size > MAX_VALUE_LENGTH ||
      card.size > MAX_VALUE_LENGTH
    ) {
      return
    }
    profileData = profile
    cardData = card
  }

  fun stopAdvertising() {
    handler.post {
      wantsAdvertising = false
      // A read that arrives after this sees the flag and is refused.
      profileData = ByteArray(0)
      cardData = ByteArray(0)
      stopAdvertisingNow()
      // Start calls still waiting are resolved, not rejected.
      resolveAdvertising(null)
    }
  }

  /**
   * Leaves wantsAdvertising alone so callers decide whether it restarts; clearing preparedWrites
   * drops any notice parts staged before the stop.
   */
  private fun stopAdvertisingNow() {
    if (advertising || advertisingStarting) {
      try { adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) } catch (_: Exception) {}
    }
    advertising = false
    advertisingStarting = false
    try {
      gattServer?.clearServices()
      gattServer?.close()
    } catch (_: Exception) {}
    gattServer = null
    serviceReady = false
    addingService = false
    preparedWrites.clear()
  }

  /**
   * Three stages: open the server, add the service and wait for onServiceAdded, then advertise. A
   * ready service skips ahead, and an add in progress returns so the pending callback carries on.
   */
  private fun publishService() {
    if (!wantsAdvertising) return
    val btAdapter = adapter ?: return
    if (!btAdapter.isEnabled) return
    if (serviceReady && gattServer != null) {
      beginAdvertising()
      return
    }
    if (addingService) return

    // Reuses an existing server; an exception while opening counts the same as null.
    val server = gattServer
      ?: try { manager?.openGattServer(context, serverCallback) } catch (_: Exception) { null }
    if (server == null) {
      resolveAdvertising("Couldn't start receiving on this phone.")
      return
    }
    gattServer = server
    server.clearServices() // drop any services left from an earlier publish

    // Profile and card are read-only and notice is write-only; perform on the client side looks
    // characteristics up under the same service UUID.
    val service = BluetoothGattService(
      NearbyUuids.SERVICE,
      BluetoothGattService.SERVICE_TYPE_PRIMARY,
    )
    service.addCharacteristic(
      BluetoothGattCharacteristic(
        NearbyUuids.PROFILE,
        BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ,
      ),
    )
    service.addCharacteristic(
      BluetoothGattCharacteristic(
        NearbyUuids.CARD,
        BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ,
      ),
    )
    service.addCharacteristic(
      BluetoothGattCharacteristic(
        NearbyUuids.NOTICE,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
      ),
    )
    // addService only queues the add; a false return means no onServiceAdded will come, so the
    // flag is undone at once.
    addingService = true
    if (!server.addService(service)) {
      addingService = false
      resolveAdvertising("Couldn't start receiving on this phone.")
    }
  }

  private fun beginAdvertising() {
    // Nothing to start, so waiting promises resolve at once; a start already in flight leaves them
    // for its callback.
    if (!wantsAdvertising || advertising) {
      resolveAdvertising(null)
      return
    }
    if (advertisingStarting) return
    val advertiser = adapter?.bluetoothLeAdvertiser
    if (advertiser == null) {
      // No LE advertiser available on this phone.
      resolveAdvertising("This phone can't broadcast over Bluetooth.")
      return
    }

    // Connectable because peers must connect to read profile and card and to write notices.
    val settings = AdvertiseSettings.Builder()
      .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
      .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
      .setConnectable(true)
      .setTimeout(0) // receiving until told otherwise
      .build()
    // Discovery matches on the service UUID.
    val data = AdvertiseData.Builder()
      .addServiceUuid(ParcelUuid(NearbyUuids.SERVICE))
      .setIncludeDeviceName(false)
      .setIncludeTxPowerLevel(false)
      .build()
    // Set before the call so a second beginAdvertising during the asynchronous start returns
    // early; a thrown exception reverts it and rejects the waiters.
    advertisingStarting = true
    try {
      advertiser.startAdvertising(settings, data, advertiseCallback)
    } catch (error: Exception) {
      advertisingStarting = false
      resolveAdvertising(error.message ?: "Couldn't start receiving on this phone.")
    }
  }

  private fun resolveAdvertising(error: String?) {
    // Copied and cleared before settling, so each waiting promise is settled once and a later call
    // finds the list empty.
    val waiting = advertisingPromises.toList()
    advertisingPromises.clear()
    for (promise in waiting) {
      if (error != null) {
        promise.reject("ERR_NEARBY_BLE_ADVERTISE", error, null)
      } else {
        promise.resolve()
      }
    }
  }

  private val advertiseCallback = object : AdvertiseCallback() {
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
      // Posted so the flag changes and promise settling happen on the engine thread with all other
      // advertising state.
      handler.post {
        advertisingStarting = false
        advertising = true
        if (!wantsAdvertising) {
          stopAdvertisingNow() // stop arrived during the start
        }
        resolveAdvertising(null)
      }
    }

    override fun onStartFailure(errorCode: Int) {
      handler.post {
        advertisingStarting = false
        if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
          // Already advertising counts as started.
          advertising = true
          resolveAdvertising(null)
          return@post
        }
        // Only these two codes get their own message; every other code shares the generic one.
        resolveAdvertising(
          when (errorCode) {
            ADVERTISE_FAILED_TOO_MANY_ADVERTISERS ->
              "Too many apps are using Bluetooth broadcasting right now."
            ADVERTISE_FAILED_FEATURE_UNSUPPORTED ->
              "This phone can't broadcast over Bluetooth."
            else -> "Couldn't start receiving on this phone."
          },
        )
        // Not retried here.
      }
    }
  }

  // -----------------------------------------------------------------------
  // GATT server callbacks (arbitrary binder threads)
  // -----------------------------------------------------------------------

  private val serverCallback = object : BluetoothGattServerCallback() {
    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
      // If stop closed the server while the add was pending, gattServer is null and the result is
      // treated as a failure.
      handler.post {
        addingService = false
        if (status == BluetoothGatt.GATT_SUCCESS && gattServer != null) {
          serviceReady = true
          if (wantsAdvertising) beginAdvertising()
        } else {
          resolveAdvertising("Couldn't start receiving on this phone.")
        }
      }
    }

    // Runs on the calling binder thread; only disconnections matter, and the concurrent map
    // tolerates the unsynchronized removal.
    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
      if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        preparedWrites.remove(device.address) // a dropped peer must not leak a staged write
      }
    }

    override fun onCharacteristicReadRequest(
      device: BluetoothDevice,
      requestId: Int,
      offset: Int,
      characteristic: BluetoothGattCharacteristic,
    ) {
      // The field is read once into a local, since another thread may null it during the request.
      val server = gattServer ?: return
      val value = when (characteristic.uuid) {
        NearbyUuids.PROFILE -> profileData
        NearbyUuids.CARD -> cardData
        else -> null
      }
      // Unknown characteristic, receiving stopped, or nothing published:
      // refuse the read.
      if (value == null || !wantsAdvertising || value.isEmpty()) {
        server.sendResponse(
          device,
          requestId,
          BluetoothGatt.GATT_READ_NOT_PERMITTED,
          offset,
          null,
        )
        return
      }
      // An offset equal to the length is allowed and returns an empty value; for a 300-byte value,
      // offset 200 returns the last 100 bytes and offset 301 fails.
      if (offset > value.size) {
        server.sendResponse(
          device,
          requestId,
          BluetoothGatt.GATT_INVALID_OFFSET,
          offset,
          null,
        )
        return
      }
      server.sendResponse(
        device,
        requestId,
        BluetoothGatt.GATT_SUCCESS,
        offset,
        value.copyOfRange(offset, value.size),
      )
    }

    override fun onCharacteristicWriteRequest(
      device: BluetoothDevice,
      requestId: Int,
      characteristic: BluetoothGattCharacteristic,
      preparedWrite: Boolean,
      responseNeeded: Boolean,
      offset: Int,
      value: ByteArray?,
    ) {
      val server = gattServer ?: return
      // Writes go only to the notice characteristic and only while advertising is wanted; anything
      // else is refused, silently if no response was asked for.
      if (characteristic.uuid != NearbyUuids.NOTICE || !wantsAdvertising) {
        if (responseNeeded) {
          server.sendResponse(
            device,
            requestId,
            BluetoothGatt.GATT_WRITE_NOT_PERMITTED,
            offset,
            null,
          )
        }
        return
      }
      // A null value is treated as an empty notice.
      val data = value ?: ByteArray(0)
      if (preparedWrite) {
        // The list may be touched from different binder threads for one device, so every access
        // below synchronizes on it.
        val parts = preparedWrites.getOrPut(device.address) { mutableListOf() }
        // A staged notice can never grow past the 512 bytes a notice may hold.
        val accepted = synchronized(parts) {
          val staged = parts.sumOf { it.second.size }
          // Each limit is written subtractively to avoid integer overflow; for example, offset 500
          // with 20 bytes fails because 500 > 492, and 400 bytes already staged plus a 150-byte
          // part fails because 400 > 362.
          if (offset < 0 || data.size > MAX_VALUE_LENGTH || offset > MAX_VALUE_LENGTH - data.size || staged > MAX_VALUE_LENGTH - data.size) {
            false
          } else {
            parts.add(offset to data)
            true
          }
        }
        if (responseNeeded) {
          if (accepted) {
            // The success response echoes the offset and bytes back, as a prepared-write response
            // does for the client to compare.
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, data)
          } else {
            server.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, offset, null)
          }
        }
        return
      }
      // A plain write must carry the whole notice in one piece starting at offset 0.
      if (offset != 0 || data.size > MAX_VALUE_LENGTH) {
        if (responseNeeded) {
          server.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, offset, null)
        }
        return
      }
      // The peer is acknowledged before the notice is emitted; emit is called on this binder
      // thread, not the engine thread.
      if (responseNeeded) {
        server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
      }
      deliverNotice(data)
    }

    override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
      // The staged parts are removed whether the peer executes or cancels, and success is
      // acknowledged even when assembly later drops the transfer.
      val server = gattServer ?: return
      // Acknowledge first, then assemble.
      val parts = preparedWrites.remove(device.address)
      server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
      if (!execute || parts == null) {
        return
      }

      // Assemble by offset, not by arrival order.
      val assembled: ByteArray = synchronized(parts) {
        // Sorted parts are stitched so a later part overwrites any overlap: parts (0, 100 bytes)
        // and (50, 80 bytes) give 50 + 80 = 130 bytes. The return inside the inline lambdas leaves
        // onExecuteWrite itself, so a gap such as (0, 100) then (120, 10) delivers nothing.
        parts.sortedBy { it.first }.fold(ByteArray(0)) { acc, part ->
          val (partOffset, partBytes) = part
          if (partOffset > acc.size) return // gap: drop the whole transfer
          acc.copyOfRange(0, partOffset) + partBytes
        }
      }
      // Second bound on the assembled result before it is emitted.
      if (assembled.size > MAX_VALUE_LENGTH) return
      deliverNotice(assembled)
    }
  }

  private fun deliverNotice(bytes: ByteArray) {
    // Bytes are decoded as UTF-8, and malformed sequences become replacement characters instead of
    // failing.
    emit("onNotice", mapOf("payload" to String(bytes, Charsets.UTF_8)))
  }

  // -----------------------------------------------------------------------
  // Scanning
  // -----------------------------------------------------------------------

  fun startScanning(promise: Promise) {
    handler.post {
      // Recorded before the checks, so a rejected call still lets a later poweredOn state start
      // the scan.
      wantsScanning = true
      if (adapter == null) {
        promise.reject(
          "ERR_NEARBY_BLE_UNSUPPORTED",
          "This phone doesn't support Bluetooth LE.",
          null,
        )
        return@post
      }
      if (!canScan() || !canConnect()) {
        promise.reject(
          "ERR_NEARBY_BLE_UNAUTHORIZED",
          "Allow Nearby devices access for Nearby in Settings.",
          null,
        )
        return@post
      }
      // beginScan returns silently when Bluetooth is off or the scan can't start, and the promise
      // still resolves.
      beginScan()
      promise.resolve()
    }
  }

  fun stopScanning() {
    handler.post {
      wantsScanning = false
      stopScanNow()
    }
  }

  private fun stopScanNow() {
    // The stop call is made only when a scan is believed to be running.
    if (scanning) {
      scanning = false
      try { adapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
    }
  }

  private fun beginScan() {
    // Every early return here is silent; a later start call or poweredOn broadcast tries again.
    if (!wantsScanning || scanning) return
    val btAdapter = adapter ?: return
    if (!btAdapter.isEnabled || !canScan()) return
    val scanner = btAdapter.bluetoothLeScanner ?: return

    // Match only phones advertising the Nearby service.
    val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(NearbyUuids.SERVICE)).build())
    // Every matching advertisement is reported at once, without batching; rate limiting happens in
    // onResult.
    val settings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
      .setReportDelay(0)
      .build()
    try {
      scanner.startScan(filters, settings, scanCallback)
      // Set only when startScan did not throw; a later failure arrives through onScanFailed.
      scanning = true
    } catch (error: Exception) {
      scanning = false
    }
  }

  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      // Posted so the caches are only touched on the engine thread.
      handler.post { onResult(result) }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
      // Copied on the callback thread so the posted task iterates its own list.
      val batch = results.toList()
      handler.post { for (result in batch) onResult(result) }
    }

    override fun onScanFailed(errorCode: Int) {
      // Only the flag is cleared; no retry is made until beginScan runs again.
      handler.post { scanning = false }
    }
  }

  /**
   * Each result refreshes the device and lastSeen, while events go out at most once per 700 ms per
   * address; results at 0, 300 and 800 ms emit at 0 and 800.
   */
  private fun onResult(result: ScanResult) {
    val address = result.device.address
    val now = SystemClock.elapsedRealtime()
    devices[address] = result.device
    lastSeen[address] = now

    // Rate limit per address; the cache is pruned only when an event goes out.
    val shown = lastEmitted[address]
    if (shown == null || now - shown >= sightingIntervalMs) {
      lastEmitted[address] = now
      emit("onPeerSeen", mapOf("id" to address, "rssi" to result.rssi))
      // Pruning is considered only after an emitted event and only when the cache holds more than
      // 64 devices.
      if (devices.size > 64) pruneDevices(now)
    }
  }

  private fun pruneDevices(now: Long) {
    val horizonMs = 90_000L
    // filter builds a new map, so removing from the originals in the loop below is fine; for
    // example, now 200000 with seen 100000 gives 100000 > 90000, which counts as stale unless the
    // address is connected or in use.
    val stale = lastSeen
      .filter { (address, seen) -> now - seen > horizonMs && address != gattAddress && address != current?.peerId }
    for (address in stale.keys) {
      devices.remove(address)
      lastSeen.remove(address)
      lastEmitted.remove(address)
    }
  }

  // -----------------------------------------------------------------------
  // Central operations: serialized, timeout-bounded, idle-disconnecting
  // -----------------------------------------------------------------------

  fun enqueue(peerId: String, kind: NearbyOp.Kind, uuid: UUID, data: ByteArray?, promise: Promise) {
    // Oversized data is refused before queueing, and each accepted operation waits its turn behind
    // any earlier ones.
    handler.post {
      if (data != null && data.size > MAX_VALUE_LENGTH) {
        promise.reject(ERR, "Message is too large to send.", null)
        return@post
      }
      ops.addLast(NearbyOp(peerId, kind, uuid, data, promise))
      pump()
    }
  }

  private fun pump() {
    if (current != null) return
    // The operation becomes current before its checks, so each finish(error) below settles it and
    // calls pump again for the next queued one.
    val op = ops.removeFirstOrNull() ?: return
    current = op
    val btAdapter = adapter
    if (btAdapter == null || !btAdapter.isEnabled) {
      finish(error = "Bluetooth is off.")
      return
    }
    if (!canConnect()) {
      finish(error = "Allow Nearby devices access for Nearby in Settings.")
      return
    }

    // A device cached from scanning is preferred; otherwise a well-formed address is turned into a
    // device directly.
    val device = devices[op.peerId]
      ?: if (BluetoothAdapter.checkBluetoothAddress(op.peerId)) {
        btAdapter.getRemoteDevice(op.peerId)
      } else {
        null
      }
    if (device == null) {
      finish(error = "That person is no longer nearby.")
      return
    }
    op.device = device

    // Cancels any pending idle close so a reused connection stays open, then arms this operation's
    // own timeout.
    handler.removeCallbacks(idleRunnable)
    handler.removeCallbacks(timeoutRunnable)
    handler.postDelayed(timeoutRunnable, OPERATION_TIMEOUT_MS)

    // Reused only if the same peer is connected and its services were found; otherwise connect
    // replaces whatever connection is open.
    if (gatt != null && gattAddress == op.peerId && gattReady) {
      perform(op)
    } else {
      connect(device)
    }
  }

  private fun connect(device: BluetoothDevice) {
    // Only one client connection exists at a time; the address is set before connecting so pruning
    // and reuse see it at once.
    closeGatt()
    gattAddress = device.address
    // Direct connection (autoConnect=false) over LE.
    gatt = try {
      device.connectGatt(context, false, clientCallback, BluetoothDevice.TRANSPORT_LE)
    } catch (_: Exception) {
      null
    }
    if (gatt == null) finish(error = "Couldn't connect to that phone.")
  }

  private fun closeGatt() {
    // Leaves current and the operation timeout alone; callers settle the operation themselves.
    handler.removeCallbacks(mtuFallbackRunnable)
    gatt?.let {
      try { it.disconnect() } catch (_: Exception) {}
      try { it.close() } catch (_: Exception) {}
    }
    gatt = null
    gattAddress = null
    gattReady = false
    discoveryStarted = false
  }

  private fun discoverServices() {
    // Reached from both onMtuChanged and the fallback runnable; the flag makes the first caller
    // the only one to start discovery.
    handler.removeCallbacks(mtuFallbackRunnable)
    val g = gatt ?: return
    if (discoveryStarted) return
    discoveryStarted = true
    if (!g.discoverServices()) finish(error = "Couldn't talk to that phone.")
  }

  private fun perform(op: NearbyOp) {
    val g = gatt
    // A missing characteristic on the discovered service means the peer isn't serving Nearby.
    val characteristic = g?.getService(NearbyUuids.SERVICE)?.getCharacteristic(op.uuid)
    if (g == null || characteristic == null) {
      finish(error = "That phone isn't receiving with Nearby right now.")
      return
    }
    // Only starts the transfer; the outcome arrives in onCharacteristicRead or
    // onCharacteristicWrite, which call finish.
    val started = when (op.kind) {
      NearbyOp.Kind.READ -> g.readCharacteristic(characteristic)
      NearbyOp.Kind.WRITE -> {
        val data = op.data ?: ByteArray(0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          g.writeCharacteristic(
            characteristic,
            data,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
          ) == BluetoothGatt.GATT_SUCCESS
        } else {
          // Below Android 13 the value and write type are set on the characteristic object before
          // the write.
          @Suppress("DEPRECATION")
          run {
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            characteristic.value = data
            g.writeCharacteristic(characteristic)
          }
        }
      }
    }
    if (!started) finish(error = "Couldn't talk to that phone.")
  }

  private fun finish(value: ByteArray? = null, error: String? = null) {
    // The timeout is cancelled first, then a missing current returns, so late or duplicate
    // callbacks settle nothing.
    handler.removeCallbacks(timeoutRunnable)
    val op = current ?: return
    current = null
    if (error != null) {
      op.promise.reject(ERR, error, null)
    } else if (op.kind == NearbyOp.Kind.READ) {
      // A successful read resolves to the bytes decoded as UTF-8, and a successful write resolves
      // with no value.
      op.promise.resolve(String(value ?: ByteArray(0), Charsets.UTF_8))
    } else {
      op.promise.resolve()
    }
    // An error drops the connection, so the next operation reconnects; a success with more work
    // queued keeps it for reuse, and one that leaves the queue empty schedules the idle close.
    if (error != null) {
      // Any failure drops the connection.
      closeGatt()
    } else if (ops.isEmpty()) {
      handler.postDelayed(idleRunnable, IDLE_DISCONNECT_MS)
    }
    pump()
  }

  private fun timedOut() {
    // Closes the connection before rejecting; finish then starts the next queued operation on a
    // fresh connection.
    closeGatt()
    finish(error = "That phone didn't respond. Move a little closer and try again.")
  }

  /** Settle everything pending, so no promise dangles past its owner. */
  private fun failAll(message: String) {
    // The queue is emptied before finishing the current operation, because finish calls pump and
    // would otherwise start the next queued one.
    val pending = ops.toList()
    ops.clear()
    if (current != null) {
      finish(error = message)
    }
    for (op in pending) op.promise.reject(ERR, message, null)
  }

  // -----------------------------------------------------------------------
  // Central GATT callbacks
  // -----------------------------------------------------------------------

  private val clientCallback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
      handler.post {
        // Events from a connection that has been replaced or closed are ignored apart from closing
        // that instance.
        if (g != gatt) {
          // A superseded instance resolving its own close.
          if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            try { g.close() } catch (_: Exception) {}
          }
          return@post
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
          // Request a larger MTU before discovering services.
          if (!g.requestMtu(REQUESTED_MTU)) {
            discoverServices()
          } else {
            // If the MTU result never arrives, discover services anyway after
            // a grace period (onMtuChanged and this deferred call both run on
            // the engine thread, so at most one starts discovery).
            handler.postDelayed(mtuFallbackRunnable, MTU_FALLBACK_MS)
          }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
          // Read before closeGatt resets it, to tell a drop before discovery from one after.
          val establishedThisTime = gattReady
          closeGatt()
          val op = current
          if (op != null) {
            val device = op.device
            // A first drop before discovery sets attempts to 1 and reconnects after 400 ms if the
            // same operation is still current; a second drop, or any drop after discovery,
            // rejects. The timeout armed by pump still covers the retry.
            if (!establishedThisTime && op.attempts < 1 && device != null) {
              // A connection that never became ready is retried once.
              op.attempts++
              handler.postDelayed({ if (current === op) connect(device) }, 400)
            } else {
              finish(error = "Lost the connection to that phone.")
            }
          }
        }
      }
    }

    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
      // The MTU status is not checked; discovery goes ahead either way.
      handler.post { if (g == gatt) discoverServices() }
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
      handler.post {
        if (g != gatt) return@post
        if (status != BluetoothGatt.GATT_SUCCESS ||
          g.getService(NearbyUuids.SERVICE) == null
        ) {
          finish(error = "That phone isn't receiving with Nearby right now.")
          return@post
        }
        // Performs the current operation straight away, so a connection opened by pump leads into
        // its read or write.
        gattReady = true
        current?.let { perform(it) }
      }
    }

    override fun onCharacteristicRead(
      g: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
      status: Int,
    ) {
      val uuid = characteristic.uuid
      // This is the value-carrying read callback; the bytes are copied before the value leaves the
      // callback thread.
      val data = value.copyOf()
      handler.post { onRead(g, uuid, data, status) }
    }

    @Deprecated("Used before Android 13")
    override fun onCharacteristicRead(
      g: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int,
    ) {
      // From Android 13 on, the override above handles reads, so this one returns to avoid
      // handling a read twice.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
      val uuid = characteristic.uuid
      @Suppress("DEPRECATION")
      val data = characteristic.value?.copyOf() ?: ByteArray(0)
      handler.post { onRead(g, uuid, data, status) }
    }

    override fun onCharacteristicWrite(
      g: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int,
    ) {
      val uuid = characteristic.uuid
      handler.post {
        val op = current
        // The result is matched by connection, kind and characteristic, so a stale write result
        // finishes nothing.
        if (op != null && g == gatt && op.kind == NearbyOp.Kind.WRITE && op.uuid == uuid) {
          if (status == BluetoothGatt.GATT_SUCCESS) {
            finish()
          } else {
            finish(error = "Couldn't send to that phone.")
          }
        }
      }
    }
  }

  private fun onRead(g: BluetoothGatt, uuid: UUID, data: ByteArray, status: Int) {
    // Uses the same matching as writes, so a read result that no longer belongs to the current
    // operation is ignored.
    val op = current ?: return
    if (g != gatt || op.kind != NearbyOp.Kind.READ || op.uuid != uuid) return
    if (status == BluetoothGatt.GATT_SUCCESS) {
      finish(data)
    } else {
      finish(error = "Couldn't read from that phone.")
    }
  }
}
