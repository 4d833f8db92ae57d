package io.summa.coligo.grid.channel.impl.chat;

import io.summa.coligo.grid.base.CommonJoinParams;

/**
 * Join params of the chat management channel. The join reply carries the signed-in user's id,
 * which ChatManagementJoinParamsMapper reads into userId.
 */
public class ChatManagementJoinParams extends CommonJoinParams {

    private String userId;

    /**
     * Used when mapping a join reply, where only the user id matters.
     */
    public ChatManagementJoinParams() {
        super(null);
    }

    public ChatManagementJoinParams(String version) {
        super(version);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
