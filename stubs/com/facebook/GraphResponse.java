// Stand-in for the Facebook SDK's GraphResponse: the answer of a GraphRequest.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }

    /**
     * The Graph stand-in's requests do not fail.
     */
    public FacebookRequestError getError() {
        return null;
    }
}
