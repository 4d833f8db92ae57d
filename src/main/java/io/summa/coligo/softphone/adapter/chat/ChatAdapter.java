/*
 * Renders a chat conversation, choosing a row layout and holder from each message's type and
 * direction. getItemViewType maps text, image, audio, video, location and file messages to a sent
 * or received type code; onCreateViewHolder turns that code into the matching holder over the send
 * or receive layout. Binding is left to the holder, which reads from the provider by position.
 * Item ids come from the provider and are declared stable.
 */
package io.summa.coligo.softphone.adapter.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.chat.adapter.AudioChatMessageViewHolder;
import io.summa.coligo.softphone.adapter.chat.adapter.BaseViewHolder;
import io.summa.coligo.softphone.adapter.chat.adapter.FileChatMessageViewHolder;
import io.summa.coligo.softphone.adapter.chat.adapter.ImageChatMessageViewHolder;
import io.summa.coligo.softphone.adapter.chat.adapter.LocationChatMessageViewHolder;
import io.summa.coligo.softphone.adapter.chat.adapter.TextChatMessageViewHolder;
import io.summa.coligo.softphone.adapter.chat.adapter.VideoChatMessageViewHolder;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public static final String TAG = "ChatAdapter";

	/**
	 * View type codes: sent kinds run 1 to 6 and received kinds 7 to 12 in the same order, so each
	 * content kind has one code per direction.
	 */
	private class ItemTypes {
		static final int TYPE_DIVIDER = 0;
		static final int TYPE_SENT_TEXT = 1;
		static final int TYPE_SENT_IMAGE = 2;
		static final int TYPE_SENT_AUDIO = 3;
		static final int TYPE_SENT_VIDEO = 4;
		static final int TYPE_SENT_LOCATION = 5;
		static final int TYPE_SENT_FILE = 6;

		static final int TYPE_RECEIVED_TEXT = 7;
		static final int TYPE_RECEIVED_IMAGE = 8;
		static final int TYPE_RECEIVED_AUDIO = 9;
		static final int TYPE_RECEIVED_VIDEO = 10;
		static final int TYPE_RECEIVED_LOCATION = 11;
		static final int TYPE_RECEIVED_FILE = 12;

		static final int TYPE_NOTIFICATION = 13;
		static final int TYPE_UNKNOWN = -1;
	}

	private ChatAdapterProvider mProvider;

	public ChatAdapter(@NonNull ChatAdapterProvider provider) {
		mProvider = provider;
		// With stable ids RecyclerView can match rows across full refreshes by the provider's id,
		// which must stay unique and unchanged for each message.
		setHasStableIds(true);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Throwing fails fast here, since onCreateViewHolder may not return a null holder.
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			throw new IllegalStateException("Chat adapter inflater is null");
		}

		switch (viewType) {
			// Each content kind uses the same holder class for both directions; only the inflated
			// layout differs.
			case ItemTypes.TYPE_SENT_TEXT:
				return new TextChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
			case ItemTypes.TYPE_SENT_IMAGE:
				return new ImageChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
			case ItemTypes.TYPE_SENT_AUDIO:
				return new AudioChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
			case ItemTypes.TYPE_SENT_VIDEO:
				return new VideoChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
			case ItemTypes.TYPE_SENT_LOCATION:
				return new LocationChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
			case ItemTypes.TYPE_SENT_FILE:
				return new FileChatMessageViewHolder(inflater.inflate(R.layout.chat_message_send, parent, false));
			case ItemTypes.TYPE_RECEIVED_TEXT:
				return new TextChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
			case ItemTypes.TYPE_RECEIVED_IMAGE:
				return new ImageChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
			case ItemTypes.TYPE_RECEIVED_AUDIO:
				return new AudioChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
			case ItemTypes.TYPE_RECEIVED_VIDEO:
				return new VideoChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
			case ItemTypes.TYPE_RECEIVED_LOCATION:
				return new LocationChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
			case ItemTypes.TYPE_RECEIVED_FILE:
				return new FileChatMessageViewHolder(inflater.inflate(R.layout.chat_message_receive, parent, false));
			default:
				throw new IllegalStateException("ChatAdapter unsupported item type.");
		}
	}

	/**
	 * The holder gets the provider and position rather than the message, so it looks up its own
	 * item.
	 */
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		((BaseViewHolder) holder).bind(mProvider, position);
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage message = mProvider.getItem(position);
		// Any direction other than OUTGOING, including null, is treated as received.
		boolean isSendOperation = message.getDirection() == ChatMessage.Direction.OUTGOING;
		// Example: an outgoing image message gives 2 and an incoming one gives 8; a type string
		// with no case gives TYPE_UNKNOWN.
		switch (message.getMessageType()) {
			case "text":
				return isSendOperation ? ItemTypes.TYPE_SENT_TEXT : ItemTypes.TYPE_RECEIVED_TEXT;
			case "image":
				return isSendOperation ? ItemTypes.TYPE_SENT_IMAGE : ItemTypes.TYPE_RECEIVED_IMAGE;
			case "audio":
				return isSendOperation ? ItemTypes.TYPE_SENT_AUDIO : ItemTypes.TYPE_RECEIVED_AUDIO;
			case "video":
				return isSendOperation ? ItemTypes.TYPE_SENT_VIDEO : ItemTypes.TYPE_RECEIVED_VIDEO;
			case "location":
				return isSendOperation ? ItemTypes.TYPE_SENT_LOCATION : ItemTypes.TYPE_RECEIVED_LOCATION;
			case "file":
				return isSendOperation ? ItemTypes.TYPE_SENT_FILE : ItemTypes.TYPE_RECEIVED_FILE;
			default:
				return ItemTypes.TYPE_UNKNOWN;
		}
	}

	@Override
	public long getItemId(int position) {
		// The provider decides the id for each position.
		return mProvider.getItemId(position);
	}

	@Override
	public int getItemCount() {
		return mProvider.getItemCount();
	}
}
