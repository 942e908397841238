/*
 * Stand-in for the planning framework's data amount result: named counts that a message handler
 * returns; a distributed task sums the results of all its messages, and a missing name reads 0.
 */
package kd.mpscmm.msplan.business.framework.result;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataAmountResult {

    private final Map<String, Integer> amounts = new LinkedHashMap<>();

    public synchronized void setDataAmount(String key, int amount) {
        amounts.put(key, amount);
    }

    public synchronized int getDataAmount(String key) {
        Integer amount = amounts.get(key);
        return amount == null ? 0 : amount;
    }

    /** Adds every count of the other result to this one. */
    public void add(DataAmountResult other) {
        Map<String, Integer> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.amounts);
        }
        synchronized (this) {
            for (Map.Entry<String, Integer> e : copy.entrySet()) {
                amounts.merge(e.getKey(), e.getValue(), Integer::sum);
            }
        }
    }
}
