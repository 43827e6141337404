package it.jalvedex.check;

import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

/**
 * Walks a grid of slots addressed by position and cursor in the order set by mode, skipping slots
 * that are in entries or that the store reports as occupied while the element is disabled.
 */
public class RateLimiter implements MenuElement
{
    private static final long KEY = 127933866564214L;
    private final MenuGrid store;
    private final ClickAction limits;
    private final LayoutAxis mode;
    private final Set<Key2> entries;
    private int position;
    private int cursor;
    private boolean modified;
    private boolean enabled;
    
    public RateLimiter(final MenuGrid $store, final ClickAction $limits, final long key, final LayoutAxis $mode) {
        // Starts at slot 0,0 with the cursor; the incoming key is combined with KEY before being
        // passed on.
        this($store, $limits, $mode, 0, KEY ^ key ^ 0x57bf93000727L, 0);
    }
    
    public RateLimiter(final MenuGrid $store, final ClickAction $limits, final LayoutAxis $mode, final int position, final long key, final int cursor) {
        this.entries = Sets.newHashSet();
        this.modified = false;
        this.enabled = true;
        this.store = $store;
        this.limits = $limits;
        this.mode = $mode;
        this.position = position;
        this.cursor = cursor;
    }
    
    @Override
    public Optional find(final Object... $arguments) {
        final long key = (Long)$arguments[0];
        // Asks the store about the current slot; the key argument is mixed before the call, so
        // callers pass their own unmixed key.
        return this.store.lookup(new Object[] { this.position, this.cursor, key ^ 0x6102c3a629a1L });
    }
    
    @Override
    public MenuElement seek(final Object... $arguments) {
        final ButtonFactory $button = (ButtonFactory)$arguments[0];
        final long key = (Long)$arguments[1];
        final long checkKey = key ^ 0x335f1c5a2e92L;
        final long placeKey = key ^ 0x7ad3cb46af18L;
        // The button is placed only if the current slot passes isAvailable; otherwise nothing
        // changes and this is still returned.
        if (this.isAvailable(new Object[] { checkKey })) {
            this.store.place(new Object[] { this.position, this.cursor, $button, placeKey });
        }
        return this;
    }
    
    @Override
    public MenuElement moveBack(final Object... $arguments) {
        final long key = (Long)$arguments[0];
        final long checkKey = key ^ 0x4f366979eb1eL;
        // At slot 0,0 there is nothing earlier, so the element is only marked modified and stays
        // put.
        if (this.position == 0 && this.cursor == 0) {
            this.modified = true;
            return this;
        }
        while (true) {
            // Until modified is set, the current slot is tested before any step, so a fresh
            // element can stay where it is.
            if (!this.modified) {
                // the first step only marks the element and checks the current slot
                this.modified = true;
            }
            else {
                // DIALOG steps the cursor first and carries into position; DIALOG_horizontal steps
                // position first and carries into cursor.
                switch (this.mode) {
                    case DIALOG: {
                        if (--this.cursor == 0) {
                            this.cursor = this.limits.getCursorCount(new Object[0]) - 1;
                            --this.position;
                        }
                        break;
                    }
                    case DIALOG_horizontal: {
                        if (--this.position == 0) {
                            this.position = this.limits.getPositionCount(new Object[0]) - 1;
                            --this.cursor;
                        }
                        break;
                    }
                }
            }
            // Stops on the first available slot, or at 0,0 even if that slot is not available.
            if (this.isAvailable(new Object[] { checkKey }) || (this.position == 0 && this.cursor == 0)) {
                break;
            }
        }
        return this;
    }
    
    @Override
    public MenuElement moveForward(final Object... $arguments) {
        final long key = (Long)$arguments[0];
        final long checkKey = key ^ 0x7b0c537e82bdL;
        final long endKey = key ^ 0x29970dd605a9L;
        // At the last slot there is nothing further, so the element is only marked modified and
        // stays put.
        if (this.isAtEnd(new Object[] { endKey })) {
            this.modified = true;
            return this;
        }
        while (true) {
            if (!this.modified) {
                // the first step only marks the element and checks the current slot
                this.modified = true;
            }
            else {
                switch (this.mode) {
                    case DIALOG: {
                        // The modulo wraps the cursor to 0, for example 4 becomes 0 with a count
                        // of 5, and that wrap advances the position.
                        this.cursor = ++this.cursor % this.limits.getCursorCount(new Object[0]);
                        if (this.cursor == 0) {
                            ++this.position;
                        }
                        break;
                    }
                    case DIALOG_horizontal: {
                        this.position = ++this.position % this.limits.getPositionCount(new Object[0]);
                        if (this.position == 0) {
                            ++this.cursor;
                        }
                        break;
                    }
                }
            }
            // Stops on the first available slot, or at the last slot even if that slot is not
            // available.
            if (this.isAvailable(new Object[] { checkKey }) || this.isAtEnd(new Object[] { endKey })) {
                break;
            }
        }
        return this;
    }
    
    @Override
    public MenuElement addEntry(final Object... $arguments) {
        final int $pos = (int)$arguments[0];
        final int $cur = (int)$arguments[1];
        // Entries is a set, so adding the same pair twice has no extra effect.
        this.entries.add(Key2.of(new Object[] { $pos, $cur }));
        return this;
    }
    
    @Override
    public MenuElement add(final Object... $arguments) {
        final Key2 $key = (Key2)$arguments[0];
        final int $pos = $key.getFirst(new Object[0]);
        final int $cur = $key.getSecond(new Object[0]);
        return this.addEntry(new Object[] { $pos, $cur });
    }
    
    @Override
    public int getPosition(final Object... $arguments) {
        return this.position;
    }
    
    @Override
    public MenuElement setPosition(final Object... $arguments) {
        final int $pos = (int)$arguments[0];
        this.position = $pos;
        return this;
    }
    
    @Override
    public int getCursor(final Object... $arguments) {
        return this.cursor;
    }
    
    @Override
    public MenuElement setCursor(final Object... $arguments) {
        final int $cur = (int)$arguments[0];
        this.cursor = $cur;
        return this;
    }
    
    @Override
    public boolean isModified(final Object... $arguments) {
        return this.modified;
    }
    
    @Override
    public boolean isAtEnd(final Object... $arguments) {
        // The end is the last position and the last cursor at the same time, taken from the counts
        // in limits.
        return this.position == this.limits.getPositionCount(new Object[0]) - 1 && this.cursor == this.limits.getCursorCount(new Object[0]) - 1;
    }
    
    @Override
    public boolean isEnabled(final Object... $arguments) {
        return this.enabled;
    }
    
    @Override
    public MenuElement setEnabled(final Object... $arguments) {
        final boolean $enabled = (boolean)$arguments[0];
        this.enabled = $enabled;
        return this;
    }
    
    private boolean isAvailable(final Object... $arguments) {
        final long key = KEY ^ (Long)$arguments[0];
        // A slot listed in entries is never available; otherwise it is available if enabled, or if
        // find reports no result for it.
        return !this.entries.contains(Key2.of(new Object[] { this.position, this.cursor })) && (this.enabled || !this.find(new Object[] { key ^ 0x38dc05963f06L }).isPresent());
    }
}
