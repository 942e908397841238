/*
 * Stores many rows that share one key set by keeping a single key-to-position map and giving each
 * row only an Object array of values in that order. parseHeader builds the position map from one
 * sample row, and wrap is then called once per row with that same header, so every wrapped map
 * holds the same index map instance. get, put and the entry view all go through the index to reach
 * an array slot. put can only overwrite keys already in the index. putAll and values throw.
 */
package kd.mmc.mps.mservice.planengine.model.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArrayBasedHashMap<K, V> implements Map<K, V> {

    /**
     * Key to array position. wrap assigns the header map given to it directly, so every map
     * wrapped with the same header shares this instance.
     */
    private Map<K, Integer> indexes; // 固定
    /**
     * Slot i holds the value of the key whose index is i. It stays null until wrap or clear runs.
     */
    private Object[] values;  // 每行数据的值
    /**
     * Set only in wrap, when any source value is null. put and remove leave it unchanged, so
     * containsValue(null) scans the current values instead of reading it.
     */
    private boolean containsNullVal = false; // 判空缓存

    @Override
    public int size() {
        return this.indexes.size();
    }

    @Override
    public boolean isEmpty() {
        return this.indexes.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return this.indexes.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        if(value == null) {
            if(this.values == null) {
                return false;
            }
            // Only slots still reachable through the index count, so emptied slots are skipped.
            for(Integer idx : this.indexes.values()) {
                if(this.values[idx] == null) {
                    return true;
                }
            }
            return false;
        }
        // Linear scan over every slot, including slots emptied by remove.
        for(Object val : this.values) {
            if(value.equals(val)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public V get(Object key) {
        // A map built with the default constructor has no array until wrap or clear, so get
        // answers null.
        if(this.values == null)
            return null;
        Integer idx = this.indexes.get(key);
        // An unknown key and a key stored with a null value both give null here.
        if(idx == null) {
            return null;
        }
        return (V) this.values[idx];
    }

    @Override
    public V put(K key, V value) {
        // The key must already be in the index. A missing key yields a null Integer, and unboxing
        // it throws NullPointerException. The previous slot value is returned.
        Object old = this.values[this.indexes.get(key)];
        this.values[this.indexes.get(key)] = value;
        return (V) old;
    }

    @Override
    public V remove(Object key) {
        Integer idx = null;
        // Guards the state before wrap, when there is no index map yet. Removal works on a private
        // copy of the index, so other maps wrapped with the same header keep the key.
        if(this.indexes != null) {
            this.indexes = new HashMap<>(this.indexes);
            idx = this.indexes.remove(key);
        }
        if(idx != null) {
            Object old = this.values[idx];
            // Empties the slot so the removed value is no longer referenced.
            this.values[idx] = null;
            return (V) old;
        }

        return null;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        throw new RuntimeException("unsupport method.");
    }

    @Override
    public void clear() {
        // Replaces the index map instead of clearing it, so other maps that share the old header
        // keep their keys.
        this.indexes = new HashMap<>();
        this.values = new Object[0];
    }

    @Override
    public Set<K> keySet() {
        return this.indexes.keySet();
    }

    @Override
    public Collection<V> values() {
        throw new RuntimeException("unsupport method.");
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // Live view over the index entries. Values are read from the array only when getValue is
        // called, so a later put shows through.
        WrapSet ret = new WrapSet();
        ret.innerSet = this.indexes.entrySet();
        return ret;
    }

    private class WrapSet implements Set<Map.Entry<K, V>> {

        private Set<Map.Entry<K, Integer>> innerSet;

        @Override
        public int size() {
            return this.innerSet.size();
        }

        @Override
        public boolean isEmpty() {
            return this.innerSet.isEmpty();
        }

        @Override
        public boolean contains(Object o) {
            throw new RuntimeException("unsupport method.");
        }

        @Override
        public Iterator<Entry<K, V>> iterator() {
            return new Iterator<Map.Entry<K, V>>() {
                Iterator<Map.Entry<K, Integer>> iter = innerSet.iterator();

                @Override
                public boolean hasNext() {
                    return this.iter.hasNext();
                }

                @Override
                public Entry<K, V> next() {
                    Entry<K, Integer> next = this.iter.next();
                    Entry<K, V> ret = new Entry<K, V>() {

                        @Override
                        public K getKey() {
                            return next.getKey();
                        }

                        @Override
                        public V getValue() {
                            // The entry's Integer is the array position, for example position 2
                            // reads values[2].
                            return (V) ArrayBasedHashMap.this.values[next.getValue()];
                        }

                        @Override
                        public V setValue(V value) {
                            throw new RuntimeException("unsupport method.");
                        }
                    };
                    return ret;
                }
            };
        }

        @Override
        public Object[] toArray() {
            // Both toArray forms return key-value entries whose values are read from the array.
            return copyEntries().toArray();
        }

        @Override
        public <T> T[] toArray(T[] a) {
            return copyEntries().toArray(a);
        }

        private List<Map.Entry<K, V>> copyEntries() {
            List<Map.Entry<K, V>> list = new ArrayList<>(size());
            for(Iterator<Map.Entry<K, V>> it = iterator(); it.hasNext();) {
                list.add(it.next());
            }
            return list;
        }

        @Override
        public boolean add(Entry<K, V> e) {
            throw new RuntimeException("unsupport method.");
        }

        @Override
        public boolean remove(Object o) {
            throw new RuntimeException("unsupport method.");
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            throw new RuntimeException("unsupport method.");
        }

        @Override
        public boolean addAll(Collection<? extends Entry<K, V>> c) {
            throw new RuntimeException("unsupport method.");
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            throw new RuntimeException("unsupport method.");
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            throw new RuntimeException("unsupport method.");
        }

        @Override
        public void clear() {
            // Clears the map and points this view at its new index.
            ArrayBasedHashMap.this.clear();
            innerSet = ArrayBasedHashMap.this.indexes.entrySet();
        }

    }

    /**
     * Numbers keys 0 to n-1 in the sample map's iteration order, so a sample iterating a, b, c
     * gives {a=0, b=1, c=2}.
     */
    public static <K, V> Map<K, Integer> parseHeader(Map<K, V> map) {
        Map<K, Integer> header = new HashMap<>(map.size());
        int idx = 0;
        for(Entry<K, V> e : map.entrySet()) {
            header.put(e.getKey(), idx++);
        }
        return header;
    }

    /**
     * Places each value at its header position. Example: header {a=0, b=1, c=2} and row {c=7, a=5,
     * b=null} give [5, null, 7] with the null flag set. Every row key must be in the header, and
     * the indices must fit within the row's size.
     */
    public static <K, V> ArrayBasedHashMap<K, V> wrap(Map<K, Integer> indexes, Map<K, V> map) {
        if(map == null) {
            return null;
        }
        ArrayBasedHashMap<K, V> wrap = new ArrayBasedHashMap<K, V>();
        Object[] values = new Object[map.size()];
        for(Entry<K, V> e : map.entrySet()) {
            values[indexes.get(e.getKey())] = e.getValue();
            // Checks the flag first, so it is set once and never reset.
            if(!wrap.containsNullVal && e.getValue() == null) {
                wrap.containsNullVal = true;
            }
        }
        wrap.indexes = indexes;
        wrap.values = values;
        return wrap;
    }

}
