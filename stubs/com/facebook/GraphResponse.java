// Stand-in for the Facebook SDK's GraphResponse: the response of a Graph request; never an error
// here.
package com.facebook;

public final class GraphResponse {

    GraphResponse() {
    }

    public FacebookRequestError getError() {
        return null;
    }
}
