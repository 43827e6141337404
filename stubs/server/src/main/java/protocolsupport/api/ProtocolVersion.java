// Stand-in for the ProtocolSupport plugin's API (host): only what the plugin calls.
package protocolsupport.api;

public enum ProtocolVersion {
    // The stand-in host knows no client version.
    UNKNOWN(-1);

    private final int id;

    ProtocolVersion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
