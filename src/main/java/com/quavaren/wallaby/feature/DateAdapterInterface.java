/*
 * Position indexes the adapter's own items, giving each one a comparable date.
 */
package com.quavaren.wallaby.feature;

import java.util.Date;

/**
 * An adapter whose items have dates, so they can be merged by date with other adapters' items.
 */
public interface DateAdapterInterface {
    Date getDateForItem(int position);
}
