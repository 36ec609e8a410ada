/*
 * Map whose values are held through weak references, so the garbage collector may reclaim them,
 * while keys stay strongly held in a HashMap. Each WeakEntry records its key and registers with
 * one ReferenceQueue. Most operations first drain that queue, removing slots whose value was
 * collected. Between a collection and the next drain a key may still map to null.
 */
package app.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WeakValueMap<K,V> extends AbstractMap<K,V> {

    private HashMap<K,WeakEntry<V>> table;
    private ReferenceQueue<V> queue;

    /**
     * Keeps its key so an entry taken from the queue can find its slot in table.
     */
    private class WeakEntry<T> extends WeakReference<T> {

        private final K key;

        private WeakEntry(K key,T value,ReferenceQueue<T> queue) {
            super(value,queue);
            this.key=key;
        }

        private K getKey() {
            return key;
        }
    }

    public WeakValueMap() {
        this(1);
    }

    public WeakValueMap(int size) {
        table=new HashMap<K,WeakEntry<V>>(size);
        queue=new ReferenceQueue<V>();
    }

    private V dereference(WeakEntry<V> entry) {
        return entry==null? null:entry.get();
    }

    private void purgeCleared() {
        WeakEntry<V> e;
        while((e=(WeakEntry<V>)queue.poll())!=null) {
            // Identity check: if the key was put again after this value died, the slot holds a
            // newer entry, which must stay.
            if(table.get(e.getKey())==e) {
                table.remove(e.getKey());
            }
        }
    }

    @Override
    public void clear() {
        table.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        purgeCleared();
        return table.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        purgeCleared();
        for(Map.Entry<K,WeakEntry<V>> entry:table.entrySet()) {
            // Values are compared by identity (==), not equals.
            if(value==dereference(entry.getValue())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Set<Entry<K,V>> entrySet() {
        purgeCleared();
        Set<Entry<K,V>> result=new LinkedHashSet<Entry<K,V>>();
        for(Map.Entry<K,WeakEntry<V>> entry:table.entrySet()) {
            // Builds a snapshot; a value can be null if collected after the purge, and edits don't
            // write back to table.
            result.add(new SimpleEntry<K,V>(entry.getKey(),dereference(entry.getValue())));
        }

        return result;
    }

    @Override
    public V get(Object key) {
        purgeCleared();
        WeakEntry<V> entry=table.get(key);
        return dereference(entry);
    }

    @Override
    public Set<K> keySet() {
        purgeCleared();
        // Returns table's live key set, not a copy.
        return table.keySet();
    }

    @Override
    public V put(K key,V value) {
        purgeCleared();
        WeakEntry<V> entry=new WeakEntry<V>(key,value,queue);
        // Returns the previous value, or null if there was none or it had been collected.
        return dereference(table.put(key,entry));
    }

    @Override
    public V remove(Object key) {
        return dereference(table.remove(key));
    }

    @Override
    public int size() {
        purgeCleared();
        return table.size();
    }

    @Override
    public Collection<V> values() {
        purgeCleared();
        Collection<V> result=new ArrayList<V>();
        for(WeakEntry<V> value:table.values()) {
            result.add(dereference(value));
        }

        return result;
    }
}
