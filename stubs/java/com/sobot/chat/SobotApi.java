// Stand-in for the Sobot customer-service chat SDK's SobotApi (com.sobot.chat; not served): the chat service can't be
// had here, so opening a chat only keeps the details it was opened with.
package com.sobot.chat;

import android.content.Context;

import com.sobot.chat.api.model.Information;

public class SobotApi {
    /** The details of the last chat opened. */
    public static Information lastChat;

    public static void startSobotChat(Context context, Information information) {
        lastChat = information;
    }
}
