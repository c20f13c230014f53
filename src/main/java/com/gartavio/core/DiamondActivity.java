package com.gartavio.core;

/**
 * The diamond shop under the name GiftDialog opens; the screen is the community one.
 */
public class DiamondActivity extends com.gartavio.core.community.activity.DiamondActivity {
}
