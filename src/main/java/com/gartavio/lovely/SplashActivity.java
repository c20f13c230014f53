/*
 * Entry splash screen that inherits all of its behavior from SplashActivity2.
 */
package com.gartavio.lovely;

import com.gartavio.core.SplashActivity2;

public class SplashActivity extends SplashActivity2 {

}
