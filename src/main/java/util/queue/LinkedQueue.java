/*
 * Bounded, lock-guarded queue: offer links a node at the tail, and remove takes an element through
 * dequeue. It uses the lock, count, capacity, first, last and notEmpty it inherits from QueueBase.
 */
package util.queue;

import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

public final class LinkedQueue<T> extends QueueBase<T>
{
	@Override
	public boolean offer(T element)
	{
		// Nulls are rejected, so a null from dequeue can only mean an empty queue.
		if (element == null)
			throw new NullPointerException();

		Node<T> newNode = new Node<>(element);

		ReentrantLock lock = this.lock;

		lock.lock();

		try
		{
			// A full queue returns false at once instead of waiting.
			if (this.count >= this.capacity)
				return false;
			else
			{
				// link the new node as the last one
				newNode.prev = last;
				last = newNode;

				if (first == null)
					first = newNode;

				else
					newNode.prev.next = newNode;

				this.count++;

				// Signals notEmpty so a waiting taker can proceed.
				this.notEmpty.signal();
				return true;
			}
		}

		finally
		{
			lock.unlock();
		}
	}
	
	@Override
	public T remove()
	{
		T dequeued_element;
		ReentrantLock lock = this.lock;

		lock.lock();

		try
		{
			dequeued_element = dequeue();
		}
		finally
		{
			lock.unlock();
		}

		// Checked after unlocking, so the exception is thrown without holding the lock.
		if (dequeued_element == null)
			throw new NoSuchElementException();

		return dequeued_element;
	}
}
