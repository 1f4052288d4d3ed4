package expo.modules.nearbyble

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NearbyBleModule : Module() {

  private var engine: NearbyBleEngine? = null

  /**
   * Creates the engine lazily on first use and caches it, so every later call shares one instance
   * until OnDestroy clears it; synchronized, so calls arriving at once on different threads build
   * only one. Throws ReactContextLost when the React context is gone.
   */
  @Synchronized
  private fun engine(): NearbyBleEngine {
    engine?.let { return it }
    val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    // The engine is given the application context rather than the React context, so it does not
    // hold on to the shorter-lived React context.
    return NearbyBleEngine(context.applicationContext) { name, body -> sendEvent(name, body) }
      .also { engine = it }
  }

  override fun definition() = ModuleDefinition {
    Name("NearbyBle")

    Events("onStateChange", "onPeerSeen", "onNotice")

    // Clearing the field after shutdown means any later call builds a fresh engine instead of
    // using the one that was shut down. It holds engine()'s lock, so an engine being built at the
    // same time is shut down too and not lost.
    OnDestroy { synchronized(this@NearbyBleModule) { engine?.shutdown(); engine = null } }

    // ---- state -------------------------------------------------------------

    Function("getState") { engine().currentState() }

    // ---- advertiser --------------------------------------------------------

    AsyncFunction("startAdvertising") { name: String, adv: String, promise: Promise ->
      engine().startAdvertising(name.toByteArray(Charsets.UTF_8), adv.toByteArray(Charsets.UTF_8), promise)
    }

    Function("updateAdvertisedData") { name: String, adv: String ->
      engine().updateAdvertisedData(name.toByteArray(Charsets.UTF_8), adv.toByteArray(Charsets.UTF_8))
    }

    Function("stopAdvertising") { engine().stopAdvertising() }

    // ---- scanner -----------------------------------------------------------

    AsyncFunction("startScanning") { promise: Promise -> engine().startScanning(promise) }

    Function("stopScanning") { engine().stopScanning() }

    // ---- GATT client reads/writes ------------------------------------------

    AsyncFunction("readProfile") { id: String, promise: Promise ->
      engine().enqueue(id, NearbyOp.Kind.READ, NearbyUuids.PROFILE, null, promise)
    }

    AsyncFunction("readCard") { id: String, promise: Promise ->
      engine().enqueue(id, NearbyOp.Kind.READ, NearbyUuids.CARD, null, promise)
    }

    // The base64 text is passed on as its UTF-8 bytes and is never decoded here.
    AsyncFunction("sendNotice") { id: String, dataB64: String, promise: Promise ->
      engine().enqueue(id, NearbyOp.Kind.WRITE, NearbyUuids.NOTICE, dataB64.toByteArray(Charsets.UTF_8), promise)
    }
  }
}
