/*
 * Converts an AtomicLongArray to and from a JSON array, handing each element to a delegate long
 * adapter given at construction. Reading collects values into a list first, because the length is
 * only known once the reader has no more elements, and then copies them into a new AtomicLongArray
 * of that size. Each call reads an AdapterFlags value once, and that value can end the element
 * loop early.
 */
package it.jalvedex.check;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

final class AtomicLongArrayAdapter extends TypeAdapter<AtomicLongArray> {
    private static final long key;
    /**
     * Raw-typed delegate used for every element, so write receives the boxed long from get and
     * read results must be cast before narrowing.
     */
    final TypeAdapter longAdapter;
    
    AtomicLongArrayAdapter(final TypeAdapter longAdapter) {
        super();
        this.longAdapter = longAdapter;
    }
    
    @Override
    public void write(final JsonWriter jsonOut, final AtomicLongArray atomicLongArray) throws IOException {
        final long writeKey = AtomicLongArrayAdapter.key ^ 0x4b40c6ac3855L;
        jsonOut.beginArray();
        final int flag = AdapterFlags.loopFlag();
        int i = 0;
        final int length = atomicLongArray.length();
        while (i < length) {
            this.longAdapter.write(jsonOut, atomicLongArray.get(i));
            ++i;
            // a zero flag stops after the first element without closing the array
            if (flag == 0) {
                return;
            }
        }
        jsonOut.endArray();
    }
    
    @Override
    public AtomicLongArray read(final JsonReader jsonIn) throws IOException {
        final long readKey = AtomicLongArrayAdapter.key ^ 0x631746e31990L;
        final int flag = AdapterFlags.breakFlag();
        final List<Long> list = new ArrayList<>();
        jsonIn.beginArray();
        while (true) {
            if (jsonIn.hasNext()) {
                // Casting to Number rather than Long accepts any numeric type the delegate
                // returns; for example, an Integer 5 becomes 5L.
                final long value = ((Number) this.longAdapter.read(jsonIn)).longValue();
                list.add(Long.valueOf(value));
                // a non-zero flag stops reading without closing the array
                if (flag != 0) {
                    break;
                }
                continue;
            }
            jsonIn.endArray();
            break;
        }
        final int size = list.size();
        // Sized from the list, so an empty JSON array [] yields a zero-length AtomicLongArray.
        final AtomicLongArray atomicLongArray = new AtomicLongArray(size);
        int i = 0;
        while (i < size) {
            // With a non-zero flag, the returned array keeps its default zeros; for example,
            // reading [7] gives an array of length 1 holding 0.
            if (flag != 0) {
                return atomicLongArray;
            }
            atomicLongArray.set(i, list.get(i).longValue());
            ++i;
        }
        return atomicLongArray;
    }
    
    private static IOException unwrap(final IOException ex) {
        return ex;
    }
    
    static {
        key = 106378868248562L;
    }
}
