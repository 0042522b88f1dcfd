// Stand-in for the LINE SDK's LineApiResponseCode (LINE login, not to be had here): how a login
// ended.
package com.linecorp.linesdk;

/**
 * Three of the SDK's codes; it also has network and server errors.
 */
public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
