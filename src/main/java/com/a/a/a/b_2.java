/*
 * Callback that receives a number reported as the final value.
 */
package com.a.a.a;

public interface b_2 {

    public void finalValue(Number value);
}
