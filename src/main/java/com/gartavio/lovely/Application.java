/*
 * Binds the shared ShopApplication to this app's package without adding any behavior.
 */
package com.gartavio.lovely;

import com.gartavio.core.app.ShopApplication;

public class Application extends ShopApplication {
}
