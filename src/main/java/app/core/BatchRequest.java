/*
 * Immutable batch of request items with an optional header, callback and string tag, assembled
 * through Builder and turned into bytes by RequestEncoder. EMPTY is what a default builder
 * produces: null header, no items, null callback and an empty tag.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BatchRequest {
    public static final BatchRequest EMPTY = builder().build();
    public final RequestHeader header;
    public final List<RequestItem> items;
    public final RequestCallback callback;
    public final String tag;

    /**
     * Stores the list as passed with no copy; only the Builder makes the read-only copy.
     */
    public BatchRequest(RequestHeader header, List<RequestItem> list, RequestCallback callback, String str) {
        this.header = header;
        this.items = list;
        this.callback = callback;
        this.tag = str;
    }

    public static Builder builder() {
        return new Builder();
    }

    public final RequestCallback getCallback() {
        return this.callback;
    }

    public final List<RequestItem> getItems() {
        return this.items;
    }

    public final RequestHeader getHeader() {
        return this.header;
    }

    public final String getTag() {
        return this.tag;
    }

    /**
     * Encodes the whole request, header, items, callback and tag included, through RequestEncoder
     * on every call; nothing is cached.
     */
    public final byte[] toBytes() {
        return RequestEncoder.encode(this);
    }

    /**
     * Fields are public and start at the defaults EMPTY uses, so callers may set them directly or
     * through the chained setters.
     */
    public static final class Builder {
        public RequestHeader header = null;
        public List<RequestItem> items = new ArrayList();
        public RequestCallback callback = null;
        public String tag = "";

        public final BatchRequest build() {
            // The list is a read-only copy of the builder's list. Items added to this builder
            // later do not show up in requests already built.
            return new BatchRequest(this.header, Collections.unmodifiableList(new ArrayList<>(this.items)), this.callback, this.tag);
        }

        public final Builder setTag(String str) {
            this.tag = str;
            return this;
        }

        public final Builder setCallback(RequestCallback callback) {
            this.callback = callback;
            return this;
        }

        public final Builder setHeader(RequestHeader header) {
            this.header = header;
            return this;
        }

        /**
         * Appends in call order and keeps duplicates, because the backing list is an ArrayList.
         */
        public final Builder addItem(RequestItem item) {
            this.items.add(item);
            return this;
        }
    }
}
