package com.garsavex.helpers;

import com.garsavex.helpers.filtering.Predicate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers on collections. Every returned collection is a new, mutable one.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static <F, T> List<T> map(Collection<F> from, Mapper<F, T> mapper) {
		List<T> result = new ArrayList<>(from.size());
		for (F item : from) {
			result.add(mapper.apply(item));
		}
		return result;
	}

	/**
	 * Like map, without the null results.
	 */
	public static <F, T> List<T> mapNotNull(Collection<F> from, Mapper<F, T> mapper) {
		List<T> result = new ArrayList<>(from.size());
		for (F item : from) {
			T mapped = mapper.apply(item);
			if (mapped != null) {
				result.add(mapped);
			}
		}
		return result;
	}

	public static <F, T> Set<T> mapUnique(Collection<F> from, Mapper<F, T> mapper) {
		return new LinkedHashSet<>(map(from, mapper));
	}

	public static <F, T> Set<T> mapUniqueNotNull(Collection<F> from, Mapper<F, T> mapper) {
		return new LinkedHashSet<>(mapNotNull(from, mapper));
	}

	public static <T> List<T> filter(List<T> from, Predicate<T> predicate) {
		List<T> result = new ArrayList<>();
		for (T item : from) {
			if (predicate.apply(item)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * The first item that matches, or null.
	 */
	public static <T> T find(Collection<T> from, Predicate<? super T> predicate) {
		for (T item : from) {
			if (predicate.apply(item)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The index of the first item that matches, or -1.
	 */
	public static <T> int indexOfFirst(List<T> from, Predicate<T> predicate) {
		for (int i = 0; i < from.size(); i++) {
			if (predicate.apply(from.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The items of a that are in b; empty when a is null.
	 */
	public static <T> Set<T> intersect(Set<T> a, Set<T> b) {
		Set<T> result = a == null ? new HashSet<T>() : new LinkedHashSet<>(a);
		result.retainAll(b);
		return result;
	}

	public static <K, V> Collection<V> flattenValues(Map<K, ? extends Collection<V>> map) {
		List<V> result = new ArrayList<>();
		for (Collection<V> values : map.values()) {
			result.addAll(values);
		}
		return result;
	}

	/**
	 * Groups the items by their key, keeping the order in which keys and items come.
	 */
	public static <T, K> Map<K, List<T>> groupBy(List<T> from, KeySelector<T, K> keySelector) {
		Map<K, List<T>> result = new LinkedHashMap<>();
		for (T item : from) {
			K key = keySelector.apply(item);
			List<T> group = result.get(key);
			if (group == null) {
				group = new ArrayList<>();
				result.put(key, group);
			}
			group.add(item);
		}
		return result;
	}

	/**
	 * Groups the pairs the transform makes by their key, each value once.
	 */
	public static <T, K, V> Map<K, Set<V>> groupUnique(Collection<T> from, PairTransform<T, K, V> transform) {
		Map<K, Set<V>> result = new LinkedHashMap<>();
		for (T item : from) {
			Pair<K, V> pair = transform.apply(item);
			Set<V> group = result.get(pair.first);
			if (group == null) {
				group = new LinkedHashSet<>();
				result.put(pair.first, group);
			}
			group.add(pair.second);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <E> E[] toArray(List<E> from, Class<E> type) {
		return from.toArray((E[]) Array.newInstance(type, from.size()));
	}
}
