// Stand-in for crystalrangeseekbar's OnSeekbarFinalValueListener (library not served); the
// project's AfterFilterSeekbar calls it.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarFinalValueListener {

    /** Called with the thumb's value when the user lets go of it. */
    void finalValue(Number value);
}
