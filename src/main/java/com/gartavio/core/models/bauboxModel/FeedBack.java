/*
 * JSON model of a feedback message with contact details, language and an integer index.
 */
package com.gartavio.core.models.bauboxModel;

import com.google.gson.annotations.Expose;

public class FeedBack {
    @Expose public String Email;
    @Expose public String Message;
    @Expose public String Title;
    @Expose public String TelNo;
    @Expose public String Language;
    @Expose public int Index;
}
