package ru.seltevo.common.util;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Пул переиспользуемых объектов. 
 * Введен для возможности переиспользования дорогостоящих для создания/уничтожения объектов.
 * Т.к. пул использует WeakReference, память для хранения пула выделяется только по требованию
 * и освобождается, если объекты длительное время не используются.
 */
public abstract class Pool<O> {
	/**
	 * The reference is weak, so the queue and the objects pooled in it can be collected once no
	 * call holds it. The next call then starts an empty queue.
	 */
	private volatile WeakReference<ConcurrentLinkedQueue<O>> queueRef;
	
	private ConcurrentLinkedQueue<O> currentQueue() {
		WeakReference<ConcurrentLinkedQueue<O>> queRef = queueRef;
		if (queRef != null) {
			ConcurrentLinkedQueue<O> queue = queRef.get();
			if (queue != null)
				return queue;
		}
		// Two threads may each create a queue here. The last write wins, and items recycled into
		// the other queue are lost to the pool, which costs only extra create() calls.
		ConcurrentLinkedQueue<O> queue = new ConcurrentLinkedQueue<>();
		queueRef = new WeakReference<>(queue);
		return queue;
	}
	
	/**
	 * Создание переиспользуемого объекта.
	 * 
	 * @return переиспользуемый объект
	 */
	protected abstract O create();
	
	/**
	 * Получение переиспользуемого объекта. Если неиспользуемые объекты уже созданы, то
	 * возвращается созданный объект, иначе создается новый объект и возвращается.
	 * 
	 * @return используемый объект
	 */
	public O take() {
		Object item = currentQueue().poll();
		if (item == null)
			return create();
		else {
			@SuppressWarnings("unchecked")
			O res = (O) item;
			return res;
		}
	}
	
	/**
	 * Возврат переиспользуемого объекта в пул.
	 * 
	 * @param item объект, возвращаемый в пул
	 */
	public void recycle(O item) {
		// Items are not checked for duplicates, so an item recycled twice can be handed to two
		// takers. Null is rejected by ConcurrentLinkedQueue.
		currentQueue().offer(item);
	}
}
