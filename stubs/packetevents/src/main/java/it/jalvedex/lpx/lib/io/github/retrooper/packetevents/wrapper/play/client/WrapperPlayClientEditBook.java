// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

/**
 * A player edits or signs a book: up to 1.17 the whole book item, a signing flag and the hand;
 * from 1.17.1 on the slot, the pages and, when signing, the title.
 */
public class WrapperPlayClientEditBook extends PacketWrapper<WrapperPlayClientEditBook> {

    private static final int MAX_PAGE_LENGTH = 8192;
    private static final int MAX_TITLE_LENGTH = 128;

    private ItemStack itemStack;
    private boolean signing;
    private int hand;
    private int slot;
    private List<String> pages;
    private String title;

    public WrapperPlayClientEditBook(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_17_1)) {
            slot = readVarInt();
            pages = readList(wrapper -> wrapper.readString(MAX_PAGE_LENGTH));
            title = readOptional(wrapper -> wrapper.readString(MAX_TITLE_LENGTH));
        } else {
            itemStack = readItemStack();
            signing = readBoolean();
            hand = readVarInt();
        }
    }

    @Override
    public void write() {
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_17_1)) {
            writeVarInt(slot);
            writeList(pages, (wrapper, page) -> wrapper.writeString(page, MAX_PAGE_LENGTH));
            writeOptional(title, (wrapper, text) -> wrapper.writeString(text, MAX_TITLE_LENGTH));
        } else {
            writeItemStack(itemStack);
            writeBoolean(signing);
            writeVarInt(hand);
        }
    }

    /** The book item (up to 1.17), else null. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The pages (from 1.17.1), else null. */
    public List<String> getPages() {
        return pages;
    }

    public void setPages(List<String> pages) {
        this.pages = pages;
    }

    /** The title when the book is signed (from 1.17.1), else null. */
    public String getTitle() {
        return title;
    }
}
