/* Stand-in for the Facebook SDK 3.x sign-in service (not rebuilt here): the answer of a request. */
package com.facebook;

public class Response {
}
