/*
 * Mutable holder for up to three parts of a chat diff add operation: the added value, a last
 * message and a members diff. Each part stays null until its setter is called, and nothing here
 * ties the parts together or checks them. Readers must therefore null-check every getter, because
 * a holder may carry any subset of the three.
 */
package io.summa.coligo.grid.chatroom;

public class ChatDiffOperationAddValueHolder {
    private ChatDiffOperationAddValue chatDiffOperationAddValue;
    private ChatLastMessage chatDiffOperationLastMessageValue;
    private ChatMembersDiffOperation chatMembersDiffOperation;

    public ChatDiffOperationAddValue getChatDiffOperationAddValue() {
        return chatDiffOperationAddValue;
    }

    public void setChatDiffOperationAddValue(ChatDiffOperationAddValue chatDiffOperationAddValue) {
        this.chatDiffOperationAddValue = chatDiffOperationAddValue;
    }

    public ChatLastMessage getChatDiffOperationLastMessageValue() {
        return chatDiffOperationLastMessageValue;
    }

    public void setChatDiffOperationLastMessageValue(ChatLastMessage chatDiffOperationLastMessageValue) {
        this.chatDiffOperationLastMessageValue = chatDiffOperationLastMessageValue;
    }

    public ChatMembersDiffOperation getChatMembersDiffOperation() {
        return chatMembersDiffOperation;
    }

    public void setChatMembersDiffOperation(ChatMembersDiffOperation chatMembersDiffOperation) {
        this.chatMembersDiffOperation = chatMembersDiffOperation;
    }
}
