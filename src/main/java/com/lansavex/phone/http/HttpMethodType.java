/*
 * Names the two HTTP request methods callers can choose: GET and POST.
 */
package com.lansavex.phone.http;


public enum HttpMethodType {
    GET,

    POST
}
