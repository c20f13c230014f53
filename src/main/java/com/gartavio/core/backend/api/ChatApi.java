/*
 * Declares a Retrofit call that fetches one room's chat messages and delivers the list
 * asynchronously through the supplied callback.
 */
package com.gartavio.core.backend.api;

import com.gartavio.core.models.socketioModel.ChatMessage;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ChatApi {
    @GET("/messageList?product=1")
    public void getMessage(@Query("roomId") String roomId, Callback<List<ChatMessage>> callback);
}
