// The service that provides the legacy serializers (the library's LegacyComponentSerializer.Provider), stood nowhere.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.adventure.serializer.legacy.LegacyComponentSerializer;

interface LegacyMapper {
    LegacyComponentSerializer legacySection();

    LegacyComponentSerializer legacyAmpersand();
}
