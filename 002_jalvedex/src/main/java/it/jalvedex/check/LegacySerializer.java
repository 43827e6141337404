// The packet library's LegacyComponentSerializerImpl (package-private upstream, not served): the service it
// is looked up from, the prefix character and the code of a format, which its Cereal copy LegacyStyleBuilder reads.
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.text.format.TextFormat;
import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.adventure.serializer.legacy.LegacyComponentSerializer;
import it.jalvedex.lpx.lib.kyori.adventure.text.flattener.ComponentFlattener;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

final class LegacySerializer extends LegacyComponentSerializer {
    /** The serializers another plugin provides, if one does. */
    static final Optional<LegacyMapper> INSTANCE = Services.service(LegacyMapper.class);

    /** The format that clears colour and decorations. */
    static final TextFormat RESET = new TextFormat() {
    };

    final char prefix;
    private final Modes formats;

    LegacySerializer(final char prefix, final char hexPrefix, @Nullable final Object urlReplacement, final boolean hexColours,
                     final boolean legacyHexFormat, final ComponentFlattener flattener, final Modes formats) {
        super(prefix);
        this.prefix = prefix;
        this.formats = formats;
    }

    /** The code written after the prefix for a format, or null when it has none (a colour that is not named). */
    @Nullable String toLegacyCode(final TextFormat format) {
        final int index = formats.formats.indexOf(format);
        return index < 0 ? null : String.valueOf(formats.codes.charAt(index));
    }
}
