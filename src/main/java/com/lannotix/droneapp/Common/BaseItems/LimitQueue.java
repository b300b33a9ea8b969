package com.lannotix.droneapp.Common.BaseItems;

import java.util.LinkedList;

/**
 * FIFO queue that holds at most limit elements: offering to a full queue drops the oldest one.
 */
public class LimitQueue<E> {
	private final int limit;
	private final LinkedList<E> queue = new LinkedList<>();

	public LimitQueue(int limit) {
		this.limit = limit;
	}

	public boolean offer(E e) {
		if (limit <= 0) {
			return false;
		}
		if (queue.size() >= limit) {
			queue.poll();
		}
		return queue.offer(e);
	}

	/** The oldest element, removed; null when empty. */
	public E poll() {
		return queue.poll();
	}

	public int size() {
		return queue.size();
	}

	public void clear() {
		queue.clear();
	}
}
