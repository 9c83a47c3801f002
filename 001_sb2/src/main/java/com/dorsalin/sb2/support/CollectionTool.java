package com.dorsalin.sb2.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class CollectionTool {

	public static boolean emptyOrNull(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * The last element, or null for an empty list.
	 */
	public static <T> T last(List<T> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/**
	 * Index of the first element that matches, or -1 when none does.
	 */
	public static <T> int indexOf(List<T> list, Predicate<? super T> predicate) {
		for (int i = 0; i < list.size(); i++) {
			if (predicate.test(list.get(i))) {
				return i;
			}
		}
		return -1;
	}

	public static <T> Optional<Integer> indexOfOptional(List<T> list, Predicate<? super T> predicate) {
		int index = indexOf(list, predicate);
		return index < 0 ? Optional.empty() : Optional.of(index);
	}

	public static List<Integer> emptyIntegerList() {
		return Collections.emptyList();
	}

	/**
	 * Hands the collection to the consumer in lists of at most chunkSize elements, in iteration
	 * order. An empty collection reaches the consumer (as one empty list) only when consumeEmpty is
	 * set.
	 */
	public static <T> void consumeChunks(Collection<T> collection, int chunkSize, boolean consumeEmpty, Consumer<List<T>> consumer) {
		if (collection.isEmpty()) {
			if (consumeEmpty) {
				consumer.accept(new ArrayList<>());
			}
			return;
		}
		List<T> chunk = new ArrayList<>(chunkSize);
		for (T element : collection) {
			chunk.add(element);
			if (chunk.size() == chunkSize) {
				consumer.accept(chunk);
				chunk = new ArrayList<>(chunkSize);
			}
		}
		if (!chunk.isEmpty()) {
			consumer.accept(chunk);
		}
	}

	/**
	 * Removes the first element that matches and returns it, or null when none does.
	 */
	public static <T> T removeFirst(List<T> list, Predicate<? super T> predicate) {
		Iterator<T> iterator = list.iterator();
		while (iterator.hasNext()) {
			T element = iterator.next();
			if (predicate.test(element)) {
				iterator.remove();
				return element;
			}
		}
		return null;
	}
}
