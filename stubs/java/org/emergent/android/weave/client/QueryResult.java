// The project's own stand-in for android-weave-client's QueryResult, written from its callers
// (OBHelper, OnlineBookmark: UserWeave.getWboCollection(uri).getValue()).
package org.emergent.android.weave.client;

public class QueryResult<T> {
    private final T value;

    QueryResult(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
