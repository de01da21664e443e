// Stand-in for the Facebook SDK: the response of a Graph request.
package com.facebook;

/**
 * This stub carries no JSON and no error, unlike the SDK's response.
 */
public class GraphResponse {

    GraphResponse() {
    }
}
