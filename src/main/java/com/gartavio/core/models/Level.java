/*
 * Gson-mapped user level with its color and experience totals.
 */
package com.gartavio.core.models;

import com.google.gson.annotations.Expose;

public class Level {
    @Expose public String level_color;
    @Expose public int user_level;
    @Expose public int total_exp;
    @Expose public int current_exp;
    @Expose public int next_level_exp;
}
