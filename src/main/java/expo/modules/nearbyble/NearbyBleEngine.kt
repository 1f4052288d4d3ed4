package expo.modules.nearbyble

private const val REQUESTED_MTU = 185
private const val IDLE_DISCONNECT_MS = 4000L
private const val OPERATION_TIMEOUT_MS = 12000L
private const val MTU_FALLBACK_MS = 1500L
private const val MAX_VALUE_LENGTH = 512
/**
 * Error code shared by rejected operations in this module.
 */
private const val ERR = "ERR_NEARBY_BLE"
