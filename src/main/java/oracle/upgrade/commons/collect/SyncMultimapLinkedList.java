/*
 * Thread-guarded variant of the linked multimap. Every Multimap method is overridden as a
 * synchronized method that only delegates to the parent, so each call runs under this instance's
 * monitor. Multi-step parent logic, such as put checking for the key and then inserting, therefore
 * completes under one lock. When parent methods call back into overridden ones, they re-enter the
 * same monitor, which Java allows.
 */
package oracle.upgrade.commons.collect;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncMultimapLinkedList<K, V> extends MultimapLinkedList<K, V> {
  private static final long serialVersionUID = -228968219697504490L;
  /**
   * Package-private like the parent's constructor; callers use create().
   */
  SyncMultimapLinkedList() {
    super();
  }

  public static <K, V> SyncMultimapLinkedList<K, V> create() {
    return new SyncMultimapLinkedList<>();
  }

  @Override
  public synchronized int size() {
    return super.size();
  }

  @Override
  public synchronized boolean isEmpty() {
    return super.isEmpty();
  }

  @Override
  public synchronized boolean containsKey(final K key) {
    return super.containsKey(key);
  }

  @Override
  public synchronized boolean containsValue(final V value) {
    return super.containsValue(value);
  }

  @Override
  public synchronized boolean containsEntry(final K key, final V value) {
    return super.containsEntry(key, value);
  }

  @Override
  public synchronized boolean put(final K key, final V value) {
    return super.put(key, value);
  }

  @Override
  public synchronized boolean remove(final K key, final V value) {
    return super.remove(key, value);
  }

  @Override
  public synchronized boolean putAll(final K key, final Collection<? extends V> values) {
    return super.putAll(key, values);
  }

  /**
   * Locks only this instance; the argument multimap is read through its own methods.
   */
  @Override
  public synchronized boolean putAll(final Multimap<K, V> multimap) {
    return super.putAll(multimap);
  }

  @Override
  public synchronized void clear() {
    super.clear();
  }

  @Override
  public synchronized Set<K> keySet() {
    // The lock is held only for the call; the returned set is the backing map's live key view.
    return super.keySet();
  }

  @Override
  public synchronized List<V> values(final K key) {
    return super.values(key);
  }

  @Override
  public synchronized List<V> values() {
    return super.values();
  }

  @Override
  public synchronized List<Map.Entry<K, V>> entries() {
    // The parent builds entries by calling keySet and values(k), which re-enter this lock, so the
    // whole snapshot is taken under one hold of the monitor.
    return super.entries();
  }

  @Override
  public synchronized Map<K, Collection<V>> createAsMap() {
    return super.createAsMap();
  }
}
