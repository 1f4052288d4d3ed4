package expo.modules.nearbyble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.HandlerThread
import android.os.Looper
import com.brironor.app.MainApplication
import expo.modules.kotlin.Promise
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** A promise as JavaScript holds it: what it settled with, if it did. */
class RecordingPromise : Promise {
  /**
   * resolve and reject write settled last, so a thread that sees it true also sees the value or
   * the code and message.
   */
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
    settled = true
  }
}

/**
 * Starts the app as Robolectric does, finds NearbyBle through its reactHost as JavaScript does, and
 * gives the phone Bluetooth LE, the permissions and a radio that is on.
 */
abstract class NearbyBleHarness {
  lateinit var app: MainApplication
  lateinit var module: NearbyBleModule
  /**
   * A copy-on-write list, so a listener running on another thread can add while the test reads.
   */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  val adapter: BluetoothAdapter
    get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  @Before
  fun startApp() {
    app = RuntimeEnvironment.getApplication() as MainApplication
    // The permissions, the LE feature and the radio are set before the module is first looked up,
    // since getState follows all three.
    shadowOf(app).grantPermissions(
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_ADVERTISE,
    )
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
    module = app.reactHost.getNativeModule("NearbyBle") as NearbyBleModule
    module.addListener { name, body -> events.add(name to body) }
  }

  @After
  fun destroyModule() {
    // Destroying stops the engine's thread, so no engine outlives its test.
    module.destroy()
  }

  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  /** Calls an AsyncFunction and lets the engine answer what it can. */
  fun callAsync(name: String, vararg args: Any?): RecordingPromise {
    val promise = RecordingPromise()
    // The promise goes last, as an AsyncFunction takes it.
    module.call(name, *args, promise)
    idle()
    return promise
  }

  /**
   * Reads the module's private engine field by name; renaming that field breaks these lookups.
   */
  private fun engine(): Any = ReflectionHelpers.getField(module, "engine")

  fun engineThread(): HandlerThread = ReflectionHelpers.getField(engine(), "thread")

  /** Lets the clock run on by [time], then runs what the engine's and the main thread were handed. */
  fun idle(time: Duration = Duration.ZERO) {
    // The engine's looper is advanced first so its delayed work fires, then the main looper runs
    // what that posted, then the engine runs what the main thread handed back.
    val engineLooper = shadowOf(engineThread().looper)
    engineLooper.idleFor(time)
    shadowOf(Looper.getMainLooper()).idle()
    engineLooper.idle()
  }

  /** The GATT server that the engine opened, as the remote phone reaches it. */
  fun gattServer(): BluetoothGattServer? = ReflectionHelpers.getField(engine(), "gattServer")

  /**
   * Changes the shadow adapter, then sends ACTION_STATE_CHANGED with no state extra and idles so
   * the engine's receiver runs.
   */
  fun setRadio(state: Int) {
    shadowOf(adapter).setState(state)
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
    idle()
  }
}
