/*
 * Contract for a map from each key to a collection of values, with per-entry membership tests,
 * insertion and removal, bulk insertion from a collection or from another multimap, and views by
 * key, as one flat value collection and as key-value pairs.
 */
package oracle.upgrade.commons.collect;

import java.util.Collection;
import java.util.Map;

public interface Multimap<K, V> {
  public int size();
  public boolean isEmpty();
  public boolean containsKey(final K key);
  public boolean containsValue(final V value);
  public boolean containsEntry(final K key, final V value);
  public boolean put(final K key, final V value);
  public boolean remove(final K key, final V value);
  public boolean putAll(final K key, final Collection<? extends V> values);
  public boolean putAll(final Multimap<K, V> multimap);
  public void clear();
  public Collection<K> keySet();
  public Collection<V> values(final K key);
  public Collection<V> values();
  public Collection<Map.Entry<K, V>> entries();
  public Map<K, Collection<V>> createAsMap();
}
