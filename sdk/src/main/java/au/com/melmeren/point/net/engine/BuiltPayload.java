/*
 * Immutable pairing of a request with the number that tells kinds of request apart; both fields
 * are fixed at construction.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.transport.model.request.Request;

// A request ready to send, with its internal type (1 auth, 2 rules, 3 dispatch, 24 data log)
class BuiltPayload {

    private final Request record;
    private final int requestType;

    BuiltPayload(Request record, int requestType) {
        this.record = record;
        this.requestType = requestType;
    }

    Request getRecord() {
        return record;
    }

    int getRequestType() {
        return requestType;
    }
}
