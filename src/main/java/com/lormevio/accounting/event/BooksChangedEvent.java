/*
 * Carries a change code and whether the changed book is a shared book, both fixed when it is
 * built.
 */
package com.lormevio.accounting.event;

public class BooksChangedEvent {
    public int type;
    public boolean isShareBooks;

    public BooksChangedEvent(int type, boolean isShareBooks) {
        this.type = type;
        this.isShareBooks = isShareBooks;
    }
}
