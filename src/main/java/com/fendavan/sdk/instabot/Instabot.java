/*
 * Opens the Instabot chat screen for a conversation id, gating each opening by a per-user counter
 * kept in the SDK settings. Every show overload ends in the three-argument show, which asks the
 * server to start a chat and, on success, launches InstabotActivity with the returned Chat through
 * startActivity. Conversation data is cached in the static instabots map. On a cache miss the chat
 * is requested with the conversation resolved, and the cache is filled. On a hit only the chat is
 * requested, and the cached data is reattached. The REST client is built lazily and shared by all
 * instances.
 */
package com.fendavan.sdk.instabot;

import android.content.Intent;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.http.Call;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.annotations.Body;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.annotations.POST;
import com.fendavan.sdk.http.annotations.Path;
import com.fendavan.sdk.http.callbacks.LogOnOnFailureCallback;
import com.fendavan.sdk.http.callbacks.OnSuccessCallback;
import com.fendavan.sdk.instabot.entities.Chat;
import com.fendavan.sdk.instabot.entities.ChatCollectedData;
import com.fendavan.sdk.instabot.entities.ChatResponse;
import com.fendavan.sdk.instabot.entities.Conversation;
import com.fendavan.sdk.rokomobi.Settings;
import com.fendavan.sdk.tools.ActivityUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Instabot {
    private static final String TAG = Instabot.class.getSimpleName();
    /**
     * Counter value meaning no per-user limit; startActivity never decrements it.
     */
    private static final int UNLIMITED = -1;

    /**
     * Conversation data keyed by conversation id, shared by all instances; filled only by the
     * cache-miss branch of show and never cleared here.
     */
    public static Map<Long, InstabotResponse.Data> instabots = new ConcurrentHashMap<>();

    private static InstabotAPI client;

    /**
     * Endpoints with a resolve parameter return the conversation with its tree and message style;
     * the others return only the chat. The ByEvent variants add the event action id to the query.
     */
    interface InstabotAPI {
        @POST("/instabot/conversations/startChatCmd?conversationId={conversationId}")
        Call<ChatResponse, Response> startChatCmd(@Path("conversationId") long conversationId);

        @POST("/instabot/conversations/startChatCmd?conversationId={conversationId}&resolve=conversation,conversation.conversationTree,conversation.messageStyle")
        Call<ChatResponse, Response> startChatCmdAndLoadConversation(@Path("conversationId") long conversationId);

        @POST("/instabot/conversations/startChatCmd?conversationId={conversationId}&resolve=conversation,conversation.conversationTree,conversation.messageStyle&eventActionId={eventActionId}")
        Call<ChatResponse, Response> startChatCmdAndLoadConversationByEvent(@Path("conversationId") long conversationId, @Path("eventActionId") long eventActionId);

        @POST("/instabot/conversations/startChatCmd?conversationId={conversationId}&eventActionId={eventActionId}")
        Call<ChatResponse, Response> startChatCmdByEvent(@Path("conversationId") long conversationId, @Path("eventActionId") long eventActionId);

        @POST("/instabot/conversations/setChatResponseCmd?chatId={chatId}")
        Call<BaseObject, Response> setChatResponseCmd(@Path("chatId") long chatId, @Body ChatCollectedData chatCollectedData);

        @GET("/instabot/conversations/{conversationId}?resolve=messageStyle,conversationTree&applicationSessionUUID={sessionId}")
        Call<InstabotResponse, Response> loadConversation(@Path("conversationId") long conversationId, @Path("sessionId") String sessionId);
    }

    /**
     * Getting instance of client for communication with server
     *
     * @return instance of InstabotAPI
     */
    static InstabotAPI client() {
        // Built on first use from the API URL in settings; a later change to that URL does not
        // rebuild it.
        if (client == null) {
            client = RokoHttp.client(RokoMobi.getSettings().apiUrl, InstabotAPI.class);
        }
        return client;
    }

    /**
     * Show Instabot
     *
     * @param conversationId id of conversation
     */
    public void show(long conversationId) {
        show(conversationId, 0);
    }

    /**
     * Show Instabot
     *
     * @param conversationId id of conversation
     */
    public void show(String conversationId) {
        // Long.valueOf throws NumberFormatException for a non-numeric id, before any request is
        // made; the other String overloads behave the same.
        show(Long.valueOf(conversationId), 0);
    }

    /**
     * Show Instabot
     *
     * @param conversationId id of conversation
     * @param eventActionId id of event action
     */
    public void show(long conversationId, long eventActionId) {
        show(conversationId, eventActionId, new InstabotScheme());
    }

    /**
     * Show Instabot
     *
     * @param conversationId id of conversation
     * @param eventActionId id of event action
     */
    public void show(String conversationId, long eventActionId) {
        show(Long.valueOf(conversationId), eventActionId);
    }

    /**
     * Show Instabot
     *
     * @param conversationId id of conversation
     * @param instabotScheme scheme of custom styles for conversation
     */
    public void show(String conversationId, InstabotScheme instabotScheme) {
        show(Long.valueOf(conversationId), 0, instabotScheme);
    }

    /**
     * Show Instabot
     *
     * @param conversationId id of conversation
     * @param eventActionId id of event action
     * @param instabotScheme scheme of custom styles for conversation
     */
    public void show(long conversationId, long eventActionId, InstabotScheme instabotScheme) {
        // The intent carries the id and scheme now; the Chat extra is added in startActivity once
        // the server answers.
        final Intent intent = new Intent(RokoMobi.getInstance(), InstabotActivity.class);
        // NEW_TASK is required by Android when the context passed is not an Activity; CLEAR_TOP
        // clears activities above an existing InstabotActivity in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("conversationId", conversationId);
        intent.putExtra("customScheme", instabotScheme);

        final InstabotResponse.Data instabotData = instabots.get(conversationId);
        // Settings key of the remaining-shows counter, e.g. conversation 42 gives
        // instabot_counter_42.
        final String conversationIdAsString = "instabot_counter_" + String.valueOf(conversationId);
        final Settings settings = RokoMobi.getSettings();
        if (instabotData != null) {
            //if we have conversation data, we show Instabot without loading messages
            if (!settings.contains(conversationIdAsString)) {
                if (instabotData.sendPerUserLimit != 0) {
                    // E.g. limit 3 with 1 already sent stores 2; limit 2 with 5 sent is clamped to
                    // 0, so the bot is not shown.
                    final int restrictions = Math.max(0, instabotData.sendPerUserLimit - instabotData.sentCount);
                    settings.putInt(conversationIdAsString, restrictions);
                } else {
                    //if limit not set, we allow to send it unlimited
                    settings.putInt(conversationIdAsString, UNLIMITED);
                }
            }
            // Only exactly 0 stops here, so the unlimited value -1 passes.
            int limitsLeft = settings.getInt(conversationIdAsString, 0);
            if (limitsLeft == 0) {
                return;
            }

            Call<ChatResponse, Response> call;
            if (eventActionId == 0) {
                call = client().startChatCmd(conversationId);
            } else {
                call = client().startChatCmdByEvent(conversationId, eventActionId);
            }

            call.onSuccess(new OnSuccessCallback<ChatResponse>() {
                @Override
                public void success(ChatResponse chatResponse) {
                    // The chat-only endpoint does not resolve the conversation, so the cached data
                    // is wrapped in a Conversation for the activity.
                    chatResponse.data.conversation = new Conversation(instabotData);
                    startActivity(intent, chatResponse.data, settings, conversationIdAsString);
                }
            }).onFailure(new LogOnOnFailureCallback(TAG));
        } else {
            Call<ChatResponse, Response> call;
            if (eventActionId == 0) {
                call = client().startChatCmdAndLoadConversation(conversationId);
            } else {
                call = client().startChatCmdAndLoadConversationByEvent(conversationId, eventActionId);
            }

            call.onSuccess(new OnSuccessCallback<ChatResponse>() {
                @Override
                public void success(ChatResponse chatResponse) {
                    try {
                        //else we download conversation and message data and show Instabot with loading
                        instabots.put(conversationId, chatResponse.data.conversation);
                        startActivity(intent, chatResponse.data, settings, conversationIdAsString);
                    } catch (Exception e) {
                        // Any exception from caching or starting is logged with this message and
                        // its stack trace printed; the failure callback does not see it.
                        Log.e(TAG, "show: activity haven't been added to manifest");
                        e.printStackTrace();
                    }
                }
            }).onFailure(new LogOnOnFailureCallback(TAG));
        }
    }

    /**
     * Adds the Chat extra, starts the activity, then uses up one show from a limited counter.
     */
    private void startActivity(Intent intent, Chat chat, Settings settings, String conversationIdAsString) {
        intent.putExtra("chat", chat);

        ActivityUtils.safeStartActivity(RokoMobi.getInstance(), intent);

        int conversationIdLimit = settings.getInt(conversationIdAsString, 0);

        // E.g. a stored 2 becomes 1; -1 (unlimited) and 0 are left as they are.
        if (conversationIdLimit != -1 && conversationIdLimit != 0) {
            //decrement only for limited conversations
            settings.putInt(conversationIdAsString, --conversationIdLimit);
        }
    }
}
