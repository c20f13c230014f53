/*
 * Callback that receives a number each time a value changes.
 */
package com.a.a.a;

public interface a_2 {

    public void valueChanged(Number value);
}
