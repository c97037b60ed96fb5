/*
 * Multimap that keeps keys in insertion order and each key's values in a linked list, also in
 * insertion order, with duplicates allowed. The backing map and every per-key list are wrapped as
 * synchronized collections. A separate counter tracks the total number of values across all keys,
 * and each mutator adjusts it. Example: put("a",1), put("a",2), put("b",3) gives size 3, keySet
 * [a, b] and values() [1, 2, 3].
 */
package oracle.upgrade.commons.collect;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.upgrade.commons.context.Constants;

//Recommended for ordered multiple K, V pairs
public class MultimapLinkedList<K, V> implements Multimap<K, V>, Serializable {
  private static final long serialVersionUID = 8394673514428676660L;
  /**
   * LinkedHashMap keeps keys in first-insertion order; the synchronized wrapper guards single map
   * calls only, not check-then-act sequences such as put.
   */
  private final Map<K, Collection<V>> data;
  /**
   * Counts values, not keys: two values under one key count as 2.
   */
  private int nEntries = 0;
  /**
   * Package-private, so code outside this package obtains instances through create().
   */
  MultimapLinkedList() {
    data = Collections.synchronizedMap(new LinkedHashMap<K, Collection<V>>());
  }

  public static <K, V> MultimapLinkedList<K, V> create() {
    return new MultimapLinkedList<>();
  }

  @Override
  public int size() {
    return nEntries;
  }

  @Override
  public boolean isEmpty() {
    return nEntries == 0;
  }

  @Override
  public boolean containsKey(final K key) {
    return data.containsKey(key);
  }

  @Override
  public boolean containsValue(final V value) {
    for (final Map.Entry<K, Collection<V>> e : data.entrySet()) {
      if (e.getValue().contains(value)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean containsEntry(final K key, final V value) {
    if (containsKey(key)) {
      return data.get(key).contains(value);
    }
    return false;
  }

  /**
   * A new key gets a fresh synchronized list seeded with the value; an existing key appends.
   * Duplicates are kept, so this always returns true and always raises the count.
   */
  @Override
  public boolean put(final K key, final V value) {
    if (containsKey(key)) {
      data.get(key).add(value);
    } else {
      data.put(key, Collections.synchronizedList(new LinkedList<V>(Collections.singletonList(value))));
    }
    nEntries++;
    return true;
  }

  @Override
  public boolean remove(final K key, final V value) {
    // List.remove(Object) drops only the first equal occurrence, so a value stored twice needs two
    // calls.
    if (containsEntry(key, value)) {
      data.get(key).remove(value);
      nEntries--;
      return true;
    }
    return false;
  }

  @Override
  public boolean putAll(final K key, final Collection<? extends V> values) {
    // The count rises by values.size() before insertion, and a missing key gets an empty list
    // first, so an empty collection still registers the key.
    nEntries += values.size();
    if (!containsKey(key)) {
      data.put(key, Collections.synchronizedList(new LinkedList<V>()));
    }
    data.get(key).addAll(values);
    return true;
  }

  @Override
  public boolean putAll(final Multimap<K, V> multimap) {
    // Each key's values come from multimap.values(k) and are appended after any values already
    // stored under that key here.
    nEntries += multimap.size();
    for (final K k : multimap.keySet()) {
      final Collection<V> collection = multimap.values(k);
      if (containsKey(k)) {
        data.get(k).addAll(collection);
      } else {
        data.put(k, Collections.synchronizedList(new LinkedList<>(collection)));
      }
    }
    return true;
  }

  @Override
  public void clear() {
    data.clear();
    nEntries = 0;
  }

  @Override
  public Set<K> keySet() {
    return data.keySet();
  }

  @Override
  public List<V> values(final K key) {
    // Returns a fresh list copied from the stored one, never null: an unknown key yields an empty
    // list, and changing the result leaves the multimap unchanged.
    final List<V> values = Collections.synchronizedList(new LinkedList<V>());
    if (!containsKey(key)) {
      return values;
    }
    values.addAll(data.get(key));
    return values;
  }

  @Override
  public List<V> values() {
    // Flattens every key's values in key insertion order, then value order within each key.
    final List<V> values = new LinkedList<>();
    for (final Map.Entry<K, Collection<V>> e : data.entrySet()) {
      values.addAll(e.getValue());
    }
    return values;
  }

  @Override
  public List<Map.Entry<K, V>> entries() {
    // Each entry is a new MEntry snapshot, so setValue on it changes only that entry object, not
    // the stored value.
    final List<Map.Entry<K, V>> entries = Collections.synchronizedList(new LinkedList<Map.Entry<K, V>>());
    for (final K k : keySet()) {
      for (final V v : values(k)) {
        entries.add(new MEntry(k, v));
      }
    }
    return entries;
  }

  @Override
  public Map<K, Collection<V>> createAsMap() {
    // Returns the backing map itself rather than a copy.
    return data;
  }

  private final class MEntry implements Map.Entry<K, V> {
    private final K key;
    private V value;

    MEntry(final K key, final V value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public K getKey() {
      return key;
    }

    @Override
    public V getValue() {
      return value;
    }

    @Override
    public V setValue(final V value) {
      final V old = this.value;
      this.value = value;
      return old;
    }
  }

  @Override
  public String toString() {
    // One line per key, e.g. the example above gives "a:[1, 2]" then "b:[3]", each followed by the
    // platform line separator.
    final StringBuilder sb = new StringBuilder();
    for (final K k : keySet()) {
      sb.append(k).append(":").append(values(k)).append(Constants.NEW_LINE);
    }
    return sb.toString();
  }
}
