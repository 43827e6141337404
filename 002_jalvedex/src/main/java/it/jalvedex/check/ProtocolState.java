// The packet library's ProtocolSupport state (ProtocolSupportState), as ProtocolSupportBridge keeps whether the
// ProtocolSupport plugin is on: not looked up yet, on, off.
package it.jalvedex.check;

public enum ProtocolState {
    UNKNOWN,
    ENABLED,
    DISABLED
}
