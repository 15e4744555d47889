// Stand-in for the Facebook SDK's FacebookException: an error reported by the SDK (the stand-in's
// login never fails, so none is made).
package com.facebook;

public class FacebookException extends RuntimeException {
}
