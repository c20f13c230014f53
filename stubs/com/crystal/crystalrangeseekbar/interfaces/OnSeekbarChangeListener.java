// Stand-in for crystalrangeseekbar's OnSeekbarChangeListener (library not served); the project's
// AfterFilterSeekbar calls it.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {

    /** Called with the thumb's value whenever it moves. */
    void valueChanged(Number value);
}
