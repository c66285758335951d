/*
 * Three getters return the parts a share is built from; getSubject may return null.
 */
package com.quavaren.wallaby.data;

/**
 * Something that can be shared as text: a message, a link and an optional subject.
 */
public interface Shareable {
    /**
     * @return the subject, or null to use the default one.
     */
    String getSubject();

    String getFullMessage();

    String getLink();
}
