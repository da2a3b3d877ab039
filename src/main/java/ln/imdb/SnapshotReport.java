/*
 * Tallies persistent objects, both in total and per runtime class name. toString formats the tally
 * as a tab-separated table sorted by descending count, with each class's share of the total as a
 * percentage. Nothing is synchronized. The map from the getter is a read-only view, so counts
 * added later show through it.
 */
package ln.imdb;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import ln.imdb.persistent.PersistentObject;

import org.jetbrains.annotations.Nullable;

public class SnapshotReport {

    private int totalCount;
    private final Map<String, Integer> instanceCountPerClass = new HashMap<>();

    public void countObject(PersistentObject<?> object) {
        totalCount++;
        // compute with mergeCount starts an unseen class at 1 and adds 1 after that; keys are
        // runtime class names, so each subclass is tallied separately.
        instanceCountPerClass.compute(object.getClass().getName(), this::mergeCount);
    }

    public int getTotalPersistentObjectCount() {
        return totalCount;
    }

    public Map<String, Integer> getInstanceCountPerClass() {
        return Collections.unmodifiableMap(instanceCountPerClass);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb
                .append("Class").append("\t")
                .append("# Occurrences").append("\t")
                .append("% Occurrences")
                .append("\n");

        instanceCountPerClass
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .forEach(entry -> {
                    sb
                            .append(entry.getKey()).append("\t")
                            .append(entry.getValue()).append("\t")
                            .append(String.format("%.2f", 100d * entry.getValue() / totalCount))
                            .append("\n");
                });
        return sb.toString();
    }

    private Integer mergeCount(String clazzName, @Nullable Integer count) {
        return count == null ? 1 : count + 1;
    }
}
