/*
 * Computes statistics over lists of PositionSample: the mean x, the mean y, the largest pitch, and
 * a Bounds summary of z holding the lowest value, lower median, 95th-percentile value and highest
 * value. Each method takes an Object array. The first three expect the seed at index 0 and the
 * list at index 1, while summarize takes the list first and the seed second. Each also reads
 * FlowFlag.get(): when it returns null an empty list returns 0 at once, and a set flag changes how
 * summarize reads its list.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.stream.Collectors;

public class StatsCalc {
    private static final long key = 48852802377212L;

    public static double averageX(Object[] args) {
        long seed = (long)args[0];
        List<PositionSample> samples = (List<PositionSample>)args[1];
        seed = key ^ seed;
        String flag = FlowFlag.get();
        // An empty list gives 0.0 either way, since orElse(0.0) also covers an empty stream when a
        // flag is set.
        if (flag == null && samples.isEmpty()) return 0.0;
        return samples.stream().mapToDouble(PositionSample::getX).average().orElse(0.0);
    }

    public static double averageOther(Object[] args) {
        long seed = (long)args[0];
        List<PositionSample> samples = (List<PositionSample>)args[1];
        seed = key ^ seed;
        String flag = FlowFlag.get();
        if (flag == null && samples.isEmpty()) return 0.0;
        return samples.stream().mapToDouble(PositionSample::getY).average().orElse(0.0);
    }

    public static double maximum(Object[] args) {
        long seed = (long)args[0];
        List<PositionSample> samples = (List<PositionSample>)args[1];
        seed = key ^ seed;
        String flag = FlowFlag.get();
        if (flag == null && samples.isEmpty()) return 0.0;
        // Returns the largest pitch, not the largest x or y, with 0.0 for an empty list.
        return samples.stream().mapToDouble(PositionSample::getPitch).max().orElse(0.0);
    }

    public static Bounds summarize(Object[] args) {
        List<PositionSample> samples = (List<PositionSample>)args[0];
        long seed = (long)args[1];
        seed = key ^ seed;
        String flag = FlowFlag.get();
        
        List values;
        if (flag == null) {
            if (samples == null || samples.isEmpty()) return new Bounds(0, 0, 0, 0);
            // z values are sorted ascending, so index 0 is the minimum and the last index is the
            // maximum.
            values = samples.stream().map(PositionSample::getZ).sorted().collect(Collectors.toList());
        } else {
            // with a flag set the samples list is read as it is
            values = samples;
        }
        List<Double> list = values;
        
        int size = list.size();
        // Also catches an empty list when a flag is set, which skipped the earlier check.
        if (size == 0) return new Bounds(0, 0, 0, 0);
        
        double low = list.get(0);
        double high = list.get(size - 1);
        // (size - 1) / 2 picks the lower median for even sizes: with 4 values this is index 1.
        double median = list.get((size - 1) / 2);
        
        // Nearest-rank 95th percentile clamped to the list: 10 values give ceil(9.5) - 1 = 9, the
        // maximum, and 1 value gives ceil(0.95) - 1 = 0.
        int index95 = (int) Math.min(size - 1, Math.max(0, Math.ceil(0.95 * size) - 1));
        double high95 = list.get(index95);
        
        Bounds result = new Bounds(low, median, high95, high);
        // PacketWrapper.JJ is called only when the mixed seed is positive and a flag is set, after
        // the result is built, so the returned Bounds is the same either way.
        if (seed > 0L && flag != null) {
            PacketWrapper.JJ(new String[5]);
        }
        return result;
    }
}
