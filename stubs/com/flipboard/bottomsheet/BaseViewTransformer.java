// Stand-in for flipboard bottomsheet's BaseViewTransformer (library not served): the base that
// callers extend, overriding transformView.
package com.flipboard.bottomsheet;

public abstract class BaseViewTransformer implements ViewTransformer {
}
