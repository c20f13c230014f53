// Stand-in for the Facebook SDK's FacebookRequestError. The Graph stand-in's requests do not
// fail, so none is made.
package com.facebook;

public class FacebookRequestError {
}
