/*
 * The constant names travel as text: the engine test expects "BLUETOOTH_OFF" as an onFailure kind,
 * so renaming a constant changes what JavaScript receives.
 */
package ble

/**
 * What went wrong on the radio or on a link, as reported to the engine and counted by Metrics.
 */
enum class ErrorCode {
    BLUETOOTH_OFF,
    ADVERTISE_UNSUPPORTED,
    ADVERTISE_FAILED,
    SCAN_FAILED,
    GATT_ERROR_133,
    GATT_ERROR_OTHER,
    CONNECT_TIMEOUT,
    DISCONNECTED_EARLY,
    SERVICE_NOT_FOUND,
    MTU_FAILED,
    NOTIFY_FAILED,
    HANDSHAKE_FAILED,
    HANDSHAKE_TIMEOUT,
    PROTOCOL_ERROR,
}
