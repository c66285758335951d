/*
 * Stores a message, a link and a flag unchanged; the message serves as the full text and, by
 * default, as the subject too.
 */
package com.quavaren.wallaby.data;

/**
 * A {@link Shareable} made from a message and a link.
 */
public class SimpleShareable implements Shareable {
    public final String _message;
    public final String _link;
    public final boolean _messageIsSubject;

    public SimpleShareable(String message, String link) {
        // The two-argument form makes the message the subject.
        this(message, link, true);
    }

    /**
     * @param messageIsSubject whether the message also serves as the subject; if not, the default
     *                         subject is used.
     */
    public SimpleShareable(String message, String link, boolean messageIsSubject) {
        _message = message;
        _link = link;
        _messageIsSubject = messageIsSubject;
    }

    @Override
    public String getSubject() {
        // For a message "Now playing" with the flag false, the subject is null, so the default
        // subject is used while getFullMessage still returns "Now playing".
        return _messageIsSubject ? _message : null;
    }

    @Override
    public String getFullMessage() {
        return _message;
    }

    @Override
    public String getLink() {
        return _link;
    }
}
