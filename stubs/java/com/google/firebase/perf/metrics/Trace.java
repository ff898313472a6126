// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), which Maven Central does not
// serve: only the members the app calls; traces are timed and kept in memory, nothing is sent.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Long> metrics = new HashMap<>();
    private long startNanos = -1;
    private long stopNanos = -1;

    public Trace(String name) { this.name = name; }

    public String getName() { return name; }

    public void start() { startNanos = System.nanoTime(); }

    public void stop() { stopNanos = System.nanoTime(); }

    /**
     * There is no limit or name check here, while the Firebase SDK drops attributes beyond its
     * count and length limits.
     */
    public void putAttribute(String attribute, String value) { attributes.put(attribute, value); }

    public String getAttribute(String attribute) { return attributes.get(attribute); }

    public void removeAttribute(String attribute) { attributes.remove(attribute); }

    public Map<String, String> getAttributes() { return new HashMap<>(attributes); }

    public void incrementMetric(String metricName, long incrementBy) {
        Long old = metrics.get(metricName);
        metrics.put(metricName, (old == null ? 0L : old) + incrementBy);
    }

    public void putMetric(String metricName, long value) { metrics.put(metricName, value); }

    public long getLongMetric(String metricName) {
        Long v = metrics.get(metricName);
        return v == null ? 0L : v;
    }
}
