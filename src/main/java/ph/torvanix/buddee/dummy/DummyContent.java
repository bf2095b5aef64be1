/*
 * Plain holder type: DummyItem carries three fixed strings and prints as its content, and ITEMS is
 * a shared static list.
 */
package ph.torvanix.buddee.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * Item type of SummaryFragment's list-interaction callback.
 */
public class DummyContent {

    /**
     * Starts empty; it is static and mutable, so every user sees the same list.
     */
    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    public static class DummyItem {
        public final String id;
        public final String content;
        public final String details;

        public DummyItem(String id, String content, String details) {
            this.id = id;
            this.content = content;
            this.details = details;
        }

        @Override
        public String toString() {
            // Only content is returned, so an adapter that uses toString shows the content text.
            return content;
        }
    }
}
