/*
 * Keeps LiveData lists wrapped in KusResult up to date, and merges several LiveData sources into
 * one. The list helpers copy the current success data, change the copy and post it as a new
 * KusResult.Success. So observers always get a fresh list, never the one they saw before. The
 * combine overloads register one MediatorLiveData source per input. Each source reads the other
 * inputs' current values and calls the combiner only once every input holds a non-null value.
 */
package com.dranebex.ui.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation

/**
 * Appends one item. When dataOrNull gives null, the copy starts empty: [a, b] += c posts [a, b,
 * c], and no data += c posts [c].
 */
internal operator fun MutableLiveData<KusResult<List<Any>>>.plusAssign(obj: Any) {
    val arr = (value?.dataOrNull ?: listOf()).toMutableList()
    arr.add(obj)
    postValue(KusResult.Success(arr))
}

/**
 * Appends every element of list in its order: [a] += [b, c] posts [a, b, c]. An empty list still
 * posts an unchanged copy as Success.
 */
internal operator fun MutableLiveData<KusResult<List<Any>>>.plusAssign(list: List<Any>) {
    val arr = (value?.dataOrNull ?: listOf()).toMutableList()
    arr.addAll(list)
    postValue(KusResult.Success(arr))
}

/**
 * Builds an insertion-ordered set seeded with obj, so obj stays first and any existing element
 * equal to it is dropped. Later duplicates also collapse: existing [b, a, c, b] with obj a posts
 * [a, b, c].
 */
internal fun <T> MutableLiveData<KusResult<List<T>>>.addToStart(obj: T) {
    val arr = mutableSetOf(obj)
    arr.addAll(value?.dataOrNull?.toMutableSet() ?: mutableSetOf())
    postValue(KusResult.Success(arr.toList()))
}

/**
 * Matches on id, not equality. A match is replaced in place and keeps its position; otherwise the
 * conversation is appended. With no data the copy starts as [conversation], its own index 0 is
 * found, and [conversation] is posted.
 */
internal fun MutableLiveData<KusResult<List<KusConversation>>>.addOrReplace(conversation: KusConversation) {
    val arr = (value?.dataOrNull ?: mutableListOf(conversation)).toMutableList()
    val index = arr.indexOfFirst { it.id == conversation.id }
    if (index == -1) { arr.add(conversation) } else { arr[index] = conversation }
    postValue(KusResult.Success(arr))
}

/**
 * Drops only the first entry with the same id. With no data the copy starts as [conversation],
 * which is then removed, so an empty Success list is posted.
 */
internal fun MutableLiveData<KusResult<List<KusConversation>>>.remove(conversation: KusConversation) {
    val arr = (value?.dataOrNull ?: mutableListOf(conversation)).toMutableList()
    val index = arr.indexOfFirst { it.id == conversation.id }
    if (index != -1) { arr.removeAt(index) }
    postValue(KusResult.Success(arr))
}

/**
 * Returns a LiveData that will update only when both sources have values.
 */
internal fun <A, B, Result> LiveData<A>.combine(other: LiveData<B>, combiner: (A, B) -> Result): LiveData<Result> {
    // Each source handler pairs the value that just changed with the other LiveData's current
    // value. Nothing is posted until both have been set non-null, and after that every change from
    // either side posts. Sources are observed only while the returned LiveData has active
    // observers.
    val data = MediatorLiveData<Result>()
    data.addSource(this) { first ->
        other.value?.let { second -> data.postValue(combiner(first, second)) }
    }
    data.addSource(other) { second ->
        value?.let { first -> data.postValue(combiner(first, second)) }
    }
    return data
}

/**
 * Returns a LiveData that will update only when all sources have values.
 */
internal fun <A, B, C, Result> LiveData<A>.combine(other1: LiveData<B>, other2: LiveData<C>, combiner: (A, B, C) -> Result): LiveData<Result> {
    // The changed value is passed as delivered, while the other two must be non-null. If this and
    // other1 emit but other2 has never been set, nothing is posted; once other2 emits, the
    // combiner runs with the latest of all three.
    val data = MediatorLiveData<Result>()
    data.addSource(this) { first ->
        val second = other1.value
        val third = other2.value
        if(second != null && third != null)
            data.postValue(combiner(first, second, third))
    }
    data.addSource(other1) { second ->
        val first = this.value
        val third = other2.value
        if(first != null && third != null)
            data.postValue(combiner(first, second, third))
    }
    data.addSource(other2) { third ->
        val first = this.value
        val second = other1.value
        if(first != null && second != null)
            data.postValue(combiner(first, second, third))
    }
    return data
}

/**
 * Returns a LiveData that will update only when all sources have values.
 */
internal fun <A, B, C, D, Result> LiveData<A>.combine(other1: LiveData<B>, other2: LiveData<C>, other3: LiveData<D>, combiner: (A, B, C, D) -> Result): LiveData<Result> {
    // Same pattern with four inputs: a handler posts only when the three values it does not
    // receive are all non-null.
    val data = MediatorLiveData<Result>()
    data.addSource(this) { first ->
        val second = other1.value
        val third = other2.value
        val fourth = other3.value
        if(second != null && third != null && fourth != null)
            data.postValue(combiner(first, second, third, fourth))
    }
    data.addSource(other1) { second ->
        val first = this.value
        val third = other2.value
        val fourth = other3.value
        if(first != null && third != null && fourth != null)
            data.postValue(combiner(first, second, third, fourth))
    }
    data.addSource(other2) { third ->
        val first = this.value
        val second = other1.value
        val fourth = other3.value
        if(first != null && second != null && fourth != null)
            data.postValue(combiner(first, second, third, fourth))
    }
    data.addSource(other3) { fourth ->
        val first = this.value
        val second = other1.value
        val third = other2.value
        if(first != null && second != null && third != null)
            data.postValue(combiner(first, second, third, fourth))
    }
    return data
}

/**
 * Returns a LiveData that will update only when all sources have values.
 */
internal fun <A, B, C, D, E, Result> LiveData<A>.combine(other1: LiveData<B>, other2: LiveData<C>, other3: LiveData<D>, other4: LiveData<E>, combiner: (A, B, C, D, E) -> Result): LiveData<Result> {
    // Same pattern with five inputs: each of the five handlers checks the four values it does not
    // receive.
    val data = MediatorLiveData<Result>()
    data.addSource(this) { first ->
        val second = other1.value
        val third = other2.value
        val fourth = other3.value
        val fifth = other4.value
        if(second != null && third != null && fourth != null && fifth != null)
            data.postValue(combiner(first, second, third, fourth, fifth))
    }
    data.addSource(other1) { second ->
        val first = this.value
        val third = other2.value
        val fourth = other3.value
        val fifth = other4.value
        if(first != null && third != null && fourth != null && fifth != null)
            data.postValue(combiner(first, second, third, fourth, fifth))
    }
    data.addSource(other2) { third ->
        val first = this.value
        val second = other1.value
        val fourth = other3.value
        val fifth = other4.value
        if(first != null && second != null && fourth != null && fifth != null)
            data.postValue(combiner(first, second, third, fourth, fifth))
    }
    data.addSource(other3) { fourth ->
        val first = this.value
        val second = other1.value
        val third = other2.value
        val fifth = other4.value
        if(first != null && second != null && third != null && fifth != null)
            data.postValue(combiner(first, second, third, fourth, fifth))
    }
    data.addSource(other4) { fifth ->
        val first = this.value
        val second = other1.value
        val third = other2.value
        val fourth = other3.value
        if(first != null && second != null && third != null && fourth != null)
            data.postValue(combiner(first, second, third, fourth, fifth))
    }
    return data
}
