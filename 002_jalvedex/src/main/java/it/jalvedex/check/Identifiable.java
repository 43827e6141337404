package it.jalvedex.check;

public interface Identifiable extends PacketType {

    int getId();

    @Override
    default int getId(ClientVersion version) {
        return getId();
    }
}
