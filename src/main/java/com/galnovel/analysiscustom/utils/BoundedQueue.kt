/*
 * Keeps up to capacity elements in first-in, first-out order; poll takes from the head, and getAll
 * returns a copied list.
 */
package com.galnovel.analysiscustom.utils

import java.util.LinkedList

class BoundedQueue<T>(private val capacity: Int) {
    private val queue: LinkedList<T> = LinkedList()


    fun add(element: T) {
        // When full, the new element is dropped and the old ones stay; with a capacity of zero or
        // less, nothing is ever stored.
        if (queue.size >= capacity) {
            return
        }
        queue.addLast(element)
    }

    fun poll(): T? {
        return queue.poll()
    }

    fun getAll(): List<T> {
        return queue.toList()
    }

    fun size(): Int {
        return queue.size
    }

    fun isEmpty(): Boolean {
        return queue.isEmpty()
    }
    fun isNotEmpty(): Boolean {
        return queue.isNotEmpty()
    }

    fun isFull(): Boolean {
        return queue.size == capacity
    }
}
