/*
 * Renders a text chat message either as plain text or, when MeetingsHelper recognizes the text as
 * a meeting invite, as a join or expired invite label. The provider decides whether an invite is
 * still valid. A valid invite is styled for joining and passes the message text as a URL to
 * handleLinkClick on tap. An expired invite is styled as expired and has no click action. Plain
 * text gets a bubble background chosen from editing mode and send failure, and long presses on
 * either view open the options dialog.
 */
package io.summa.coligo.softphone.adapter.chat.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.chat.ChatAdapterProvider;
import io.summa.coligo.softphone.helper.MeetingsHelper;

public class TextChatMessageViewHolder extends ChatMessageViewHolder {

    private TextView mText;
    private TextView mInviteImage;

    public TextChatMessageViewHolder(View itemView) {
        super(itemView);

        LayoutInflater.from(itemView.getContext()).inflate(R.layout.chat_text, mChatContentHolder);
        mText = (TextView) itemView.findViewById(R.id.chatMessageText);
        mInviteImage = (TextView) itemView.findViewById(R.id.chatMeetingInvite);
    }

    @Override
    public void bind(final ChatAdapterProvider provider, int messagePosition) {
        super.bind(provider, messagePosition);

        final ChatMessage message = provider.getItem(messagePosition);

        if (message.isDeleted()) {
            return;
        }

        // Exactly one of the two views is visible after each bind; the other is set GONE.
        if (MeetingsHelper.isMeetingInvite(message.getChatMessageData().getText())) {
            mInviteImage.setVisibility(View.VISIBLE);
            mText.setVisibility(View.GONE);

            if(provider.isInviteStillValid(message)) {
                mInviteImage.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.ic_link_join,
                    0,
                    0);
                // The message text itself is used as the link, so the whole text must be the
                // invite URL that MeetingsHelper matched.
                final String url = message.getChatMessageData().getText();
                HeapInternal.suppress_android_widget_TextView_setText(mInviteImage, R.string.chat_meeting_invite_join);
                mInviteImage.setTextColor(mInviteImage.getResources().getColor(R.color.seafoam_blue));
                mInviteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
                        provider.handleLinkClick(url);
                    }
                });
            } else {
                HeapInternal.suppress_android_widget_TextView_setText(mInviteImage, R.string.chat_meeting_invite_expired);
                mInviteImage.setTextColor(mInviteImage.getResources().getColor(R.color.tomato));
                mInviteImage.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.ic_link_expired,
                    0,
                    0);
                // Without clearing it, a join handler set by an earlier bind of this holder would
                // still respond on an expired invite.
                mInviteImage.setOnClickListener(null);
            }

            mInviteImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    provider.createChatMessageOptionDialog(message);
                    return true;
                }
            });
        } else {
            mText.setVisibility(View.VISIBLE);
            mInviteImage.setVisibility(View.GONE);
            HeapInternal.suppress_android_widget_TextView_setText(mText, message.getChatMessageData().getText());
            mText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    provider.createChatMessageOptionDialog(message);
                    return true;
                }
            });

            // Editing mode takes priority over send failure. A message being edited that also
            // failed gets the yellow bubble. A failed message not being edited gets grey. Every
            // other message gets the default bubble.
            mText.setBackground(
                provider.isMessageInEditingMode(message) ? mText.getContext().getResources().getDrawable(R.drawable.chat_bubble_rectangle_yellow) :
                (message.hasFailedToSend() ? mText.getContext().getResources().getDrawable(R.drawable.chat_bubble_rectangle_grey) :
                    mText.getContext().getResources().getDrawable(R.drawable.chat_bubble_rectangle)

            ));
        }

    }

}
