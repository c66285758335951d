/*
 * List of Topic that stores the list it is given and forwards every List method to it without
 * copying. Changes made through either reference show up in the other, and hasTopics reports
 * whether any list was supplied at all.
 */
package com.quavaren.push.model;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TopicList implements List<Topic> {

    /**
     * May be null; every forwarding method then throws NullPointerException, so callers check
     * hasTopics first.
     */
    public final List<Topic> topics;

    public TopicList(List<Topic> topics) {
        this.topics = topics;
    }

    /**
     * True only for a non-null list, even an empty one.
     */
    public boolean hasTopics() {
        return topics != null;
    }

    @Override
    public void add(int location, Topic object) {
        topics.add(location, object);
    }

    @Override
    public boolean add(Topic object) {
        return topics.add(object);
    }

    @Override
    public boolean addAll(int location, @NonNull Collection<? extends Topic> collection) {
        return topics.addAll(location, collection);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends Topic> collection) {
        return topics.addAll(collection);
    }

    @Override
    public void clear() {
        topics.clear();
    }

    @Override
    public boolean contains(Object object) {
        return topics.contains(object);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return topics.containsAll(collection);
    }

    @Override
    public Topic get(int location) {
        return topics.get(location);
    }

    @Override
    public int indexOf(Object object) {
        return topics.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return topics.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<Topic> iterator() {
        // The iterator comes from the wrapped list, so its removal and concurrent-modification
        // behavior are the wrapped list's.
        return topics.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return topics.lastIndexOf(object);
    }

    @NonNull
    @Override
    public ListIterator<Topic> listIterator() {
        return topics.listIterator();
    }

    @NonNull
    @Override
    public ListIterator<Topic> listIterator(int location) {
        return topics.listIterator(location);
    }

    @Override
    public Topic remove(int location) {
        return topics.remove(location);
    }

    @Override
    public boolean remove(Object object) {
        return topics.remove(object);
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        return topics.removeAll(collection);
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        return topics.retainAll(collection);
    }

    @Override
    public Topic set(int location, Topic object) {
        return topics.set(location, object);
    }

    @Override
    public int size() {
        return topics.size();
    }

    @NonNull
    @Override
    public List<Topic> subList(int start, int end) {
        // Per the List contract, this is a view over the wrapped list, not a copy.
        return topics.subList(start, end);
    }

    @NonNull
    @Override
    public Object[] toArray() {
        Object[] result = topics.toArray();
        // Falls back to an empty array so the @NonNull promise holds.
        return result != null ? result : new Object[0];
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] array) {
        // Per the List contract, the given array is filled when large enough; otherwise a new
        // array of the same type is returned.
        return topics.toArray(array);
    }
}
