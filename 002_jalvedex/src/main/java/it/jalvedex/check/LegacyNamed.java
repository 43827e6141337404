package it.jalvedex.check;

public interface LegacyNamed {
    ResourceLocation getName();
    int getLegacyId(ClientVersion version);
}
