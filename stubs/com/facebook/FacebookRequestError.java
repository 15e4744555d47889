// Stand-in for the Facebook SDK's FacebookRequestError: the error of a Graph request. The
// stand-in's requests do not fail, so none is ever made.
package com.facebook;

public final class FacebookRequestError {

    private FacebookRequestError() {
    }
}
