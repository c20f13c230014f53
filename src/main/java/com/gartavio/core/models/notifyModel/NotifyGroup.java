/*
 * Gson model pairing a count with a list of Notify entries. Lombok @Data supplies the accessors.
 */
package com.gartavio.core.models.notifyModel;

import com.google.gson.annotations.Expose;

import java.util.List;

import lombok.Data;

@Data
public class NotifyGroup {

    @Expose
    int count;

    @Expose
    List<Notify> notify;

}
