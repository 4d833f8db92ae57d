/*
 * Holds the chat room list shown by ChatListAdapter, tracks which room is expanded, and carries
 * out the actions the adapter forwards from row clicks. Data arrives through setData or
 * itemsUpdated, and both trigger a full adapter refresh, so setAdapter must be called first; the
 * adapter's constructor does this. Expansion state is kept as the selected chat id plus the
 * position at which that room was expanded, and expandItem collapses the previously expanded row
 * before marking the new one. Each action handler maps the clicked view back to an adapter
 * position and reads the ChatRoom there. It then opens an activity, places a call, deletes the
 * chat after confirmation, or sends a meeting invite. Grid service callbacks post their toasts
 * through runOnUiThread, which requires the context to be an Activity.
 */
package io.summa.coligo.softphone.adapter.chatlist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.chatroom.BackgroundMessagingService;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomDeleteCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.ChatInfoActivity;
import io.summa.coligo.softphone.activity.GroupChatInfoActivity;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.adapter.ISimpleAdapterProvider;
import io.summa.coligo.softphone.helper.CallHelper;
import io.summa.coligo.softphone.helper.CommonHelper;
import io.summa.coligo.softphone.utils.RosterUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class ChatListAdapterProvider implements ISimpleAdapterProvider<ChatRoom> {

	private final String TAG = ChatListAdapterProvider.class.getSimpleName();
	/**
	 * The action handlers below compare positions against a literal -1, which is the same value as
	 * this sentinel and as RecyclerView.NO_POSITION.
	 */
	private final int NO_POSITION = -1;
	private ArrayList<ChatRoom> mData;
	private ChatListAdapter mAdapter;
	private Context mContext;
	/**
	 * Position of the expanded row, or NO_POSITION when none is expanded. It is kept alongside
	 * selected so the old row can be notified when another row expands.
	 */
	private int currentPosition = NO_POSITION;
	/**
	 * Chat id of the expanded row. It starts as null and becomes an empty string when cleared.
	 */
	private String selected;

	public ChatListAdapterProvider(Context context) {
		this.mContext = context;
	}

	public void setAdapter(ChatListAdapter adapter) {
		this.mAdapter = adapter;
	}

	public void setData(Collection<ChatRoom> items) {
		// The collection is cast, not copied, so it must actually be an ArrayList, and later
		// changes to it are visible to the adapter.
		mData = (ArrayList<ChatRoom>) items;
		mAdapter.notifyDataSetChanged();
	}

	public String getAvatar(ChatRoom item) {
		return item.getAvatarLink();
	}

	@Override
	public int getItemCount() {
		// Null data, before the first setData, is reported as an empty list.
		return (mData == null) ? 0 : mData.size();
	}

	public void expandItem(View view) {
		Log.d(TAG, "expandItem() called with: getPosition = [" + getPosition(view) + "]");
		// The boxed Integer is compared with Objects.equals against the boxed NO_POSITION
		// constant.
		Integer position = getPosition(view);
		if (Objects.equals(position, NO_POSITION)) {

			Log.e(TAG, "expandItem: no position");
			return;
		}
		String chatId = getItem(position).getChatId();
		// When another room is already expanded, its row is collapsed first. selected is non-null
		// here because currentPosition is only ever set together with it in this method.
		if (currentPosition != NO_POSITION && !selected.equals(chatId)) {
			collapseItemOnPosition(currentPosition);
		}
		selected = chatId;
		currentPosition = position;
		// notifyItemChanged makes the adapter rebind the row, and getItemViewType then returns the
		// expanded type for it.
		mAdapter.notifyItemChanged(position);
	}

	public void collapseItem(View view) {
		Log.d(TAG, "collapseItem() called with: getPosition = [" + getPosition(view) + "]");
		int position = getPosition(view);
		if (position == NO_POSITION) {
			Log.e(TAG, "collapseItem: no position");
			return;
		}
		collapseItemOnPosition(position);
	}

	/**
	 * Clears both parts of the selection state and rebinds the given row, which then gets the
	 * normal view type.
	 */
	private void collapseItemOnPosition(int position) {
		selected = "";
		currentPosition = NO_POSITION;
		mAdapter.notifyItemChanged(position);
	}

	private int getPosition(View view) {
		if (view == null) {
			Log.e(TAG, "getPosition: view null");
			return NO_POSITION;
		}
		// Walks from the clicked child view up to its ViewHolder. NO_POSITION is returned when the
		// view, its holder or its adapter position is missing.
		RecyclerView.ViewHolder vh = RecyclerViewAdapterUtils.getViewHolder(view);
		if (vh == null) {
			Log.e(TAG, "getPosition:  recycler view does not exist");
			return NO_POSITION;
		}
		int position = vh.getAdapterPosition();
		if (position == RecyclerView.NO_POSITION) {
			Log.e(TAG, "getPosition: no position");
			return NO_POSITION;
		}
		return vh.getAdapterPosition();
	}

	@Override
	public void resetSelected() {
		// Called by the adapter when it is detached from its RecyclerView.
		selected = "";
	}

	boolean isSelected(ChatRoom chatRoom) {
		// Objects.equals handles a null selected id, which occurs before any expansion.
		return Objects.equals(selected, chatRoom.getChatId());
	}

	@Override
	public void itemsUpdated(Collection<? extends PersistableModel> items) {
		// The passed items are ignored; the adapter is refreshed against the current mData.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public ChatRoom getItem(int position) {
		// Throws if the position lies outside mData or if setData was never called. Callers pass
		// positions obtained from the adapter.
		return mData.get(position);
	}

	public String getTitle(ChatRoom item) {
		return item.getResolvedChatName();
	}

	/**
	 * Asks for confirmation first, and only the positive button triggers the delete. Nothing
	 * happens without a context.
	 */
	private void deleteChat(final ChatRoom chatRoom) {
		if (mContext != null) {
			new AlertDialog.Builder(mContext)
					.setTitle(mContext.getString(R.string.chat_delete_dialog_title))
					.setMessage(mContext.getString(R.string.chat_delete_dialog_message))
					.setPositiveButton(mContext.getString(R.string.chat_delete_dialog_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteChatRoom(chatRoom);
						}
					})
					.setNegativeButton(mContext.getString(R.string.chat_delete_dialog_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					})
					.show();
		}
	}

	private void deleteChatRoom(final ChatRoom chatRoom) {

		// Both callbacks switch to the UI thread with runOnUiThread before showing a toast, which
		// needs mContext to be an Activity. The local list is not changed here.
		GridProvider.INSTANCE.obtain(mContext).getChatManager().deleteChat(chatRoom.getChatId(), new ChatRoomDeleteCallback() {
			@Override
			public void onChatDelete(ChatRoom... chatRooms) {

				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonHelper.getInstance().showToast(mContext, R.string.chat_deleted_info);
					}
				});
			}

			@Override
			public void onChatDeleteError(final GridError error) {

				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonHelper.getInstance().showToast(mContext, error.getErrorMessage());
					}
				});
			}
		});
	}

	void clickAction(ChatListActions action, View view) {

		// Routes each adapter action to its handler. Every current enum value has a case, so the
		// default toast is reached only by a value without one.
		switch (action) {
			case CALL:
				callClicked(view);
				break;
			case LEAVE:
				leaveClicked(view);
				break;
			case MUTE:
				muteClicked(view);
				break;
			case DEFAULT:
				itemClicked(view);
				break;
			case PROFILE:
				avatarClicked(view);
				break;
			case INFO:
				infoClicked(view);
				break;
			case MEETING_INVITE:
				meetingInviteClicked(view);
				break;
			default:
				CommonHelper.getInstance().showToast(mContext, R.string.message_action_not_supported);
				break;
		}
	}

	private void muteClicked(View view) {
		int position = getPosition(view);
		if (position == -1) {

			Log.e(TAG, "muteClicked: no position");
			return;
		}
		CommonHelper.getInstance().showToast(mContext, R.string.not_implemented);

	}

	private void leaveClicked(View view) {
		int position = getPosition(view);
		if (position == -1) {

			Log.e(TAG, "leaveClicked: no position");
			return;
		}
		ChatRoom chatRoom = getItem(position);
		// Leaving a chat is carried out as deleting it after confirmation.
		deleteChat(chatRoom);
	}

	private void callClicked(View view) {
		int position = getPosition(view);
		if (position == -1) {

			Log.e(TAG, "callClicked: no position");
			return;
		}
		ChatRoom chatRoom = getItem(position);
		try {
			// A call is placed only when getMembers(true) returns exactly one member, and that
			// member is the one called; otherwise a toast explains that group chats cannot be
			// called.
			if (chatRoom.getMembers(true).size() != 1) {
				CommonHelper.getInstance().showToast(mContext, R.string.chat_no_calls_for_group_chat);
				return;
			}
		} catch (GeneralSecurityException e) {
			Log.e(TAG, e.getMessage(), e);
			return;
		}
		// number stays null if the lookup throws or finds nothing, and both cases end with the
		// no-numbers toast.
		String number = null;
		try {
			number = ChatUtils.findNumberOfChatMember(chatRoom.getMembers(true).get(0).getId());
		} catch (GeneralSecurityException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		if (number == null) {
			CommonHelper.getInstance().showToast(mContext, R.string.no_phone_numbers_found);
			return;
		}
		CallHelper.getInstance().call(mContext, number);
	}

	private void itemClicked(View view) {
		int position = getPosition(view);
		if (position == -1) {

			Log.e(TAG, "itemClicked: no position");
			return;
		}
		ChatRoom item = getItem(position);
		// ChatActivity receives the room through the "chat_id" extra.
		Intent i = new Intent(mContext, ChatActivity.class);
		Bundle b = new Bundle();
		b.putString("chat_id", item.getChatId());
		i.putExtras(b);
		mContext.startActivity(i);
	}

	public void infoClicked(View view) {
		int position = getPosition(view);
		if (position == -1) {

			Log.e(TAG, "infoClicked: no position");
			return;
		}
		ChatRoom item = getItem(position);

		Intent intent;
		if (item.isDirectChat()) { //one on one
			intent = new Intent(mContext, ChatInfoActivity.class);
		} else {
			intent = new Intent(mContext, GroupChatInfoActivity.class);
		}
		// Both info screens take the same "chat_id" extra.
		Bundle b = new Bundle();
		b.putString("chat_id", item.getChatId());
		intent.putExtras(b);
		mContext.startActivity(intent);
	}

	private void meetingInviteClicked(View view) {
		int position = getPosition(view);
		if (position == -1) {

			Log.e(TAG, "meetingInviteClicked: no position");
			return;
		}
		ChatRoom item = getItem(position);
		// The invite link comes from the meetings manager and is queued as an ordinary message to
		// this chat. The success and failure toasts are posted to the UI thread.
		String url = GridProvider.INSTANCE.obtain(mContext).getMeetingsManager().getInviteMeetingUrl();
		BackgroundMessagingService.enqueueSendMessage(mContext, item.getChatId(), url, new Callback() {
			@Override
			public void onSuccess() {

				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonHelper.getInstance().showToast(mContext, mContext.getString(R.string.chat_meeting_invite_sent));
					}
				});
			}

			@Override
			public void onError() {
				Log.e(TAG, "onError: ");
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonHelper.getInstance().showToast(mContext, mContext.getString(R.string.chat_meeting_invite_sending_fail));
					}
				});
			}
		});
	}

	private void avatarClicked(View view) {

		int position = getPosition(view);
		if (position == -1) {

			Log.e(TAG, "itemClicked: no position");
			return;
		}
		ChatRoom item = getItem(position);

		try {
			// The profile opens only for chats whose member list has exactly one entry; otherwise
			// the tap does nothing.
			if (item.getMembers(true).size() != 1) {
				return;
			}
		} catch (GeneralSecurityException e) {
			Log.e(TAG, e.getMessage(), e);
			return;
		}
		RosterUser rosterUser = null;
		try {
			rosterUser = ChatUtils.resolveRosterUser(item.getMembers(true).get(0).getId());

		} catch (GeneralSecurityException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		// If the member is missing from the roster, or the lookup threw, the tap also has no
		// effect.
		if (rosterUser != null) {
			String ext = rosterUser.getFieldValue(RosterUser.EXTENSION);
			String job = rosterUser.getFieldValue(RosterUser.JOB_TITLE);
			String avatar = rosterUser.getFieldValue(RosterUser.AVATAR);
			String displayName = rosterUser.getFieldValue(RosterUser.DISPLAY_NAME);
			Intent i = new Intent(mContext, ProfileActivity.class);
			i.putExtra("extension", ext);
			i.putExtra("job_title", job);
			i.putExtra("avatar", avatar);
			i.putExtra("company", RosterUtils.getCompanyNameForRosterUser(rosterUser, mContext));
			i.putExtra("username", displayName);
			i.putExtra("type", 1);
			i.putExtra("uid", rosterUser.getFieldValue(RosterUser.ID));
			mContext.startActivity(i);
		}
	}

	/**
	 * Returns the "you" label when the last message came from the active user, otherwise the
	 * roster display name of the sender, otherwise null. The adapter prefixes the preview with any
	 * non-null result.
	 */
	String resolveSender(ChatRoom item) {
		//is me ?
		AuthModel authModel = AuthModelProvider.INSTANCE.getActiveModel();
		if (authModel != null) {
			try {
				// A security exception while reading the user id is logged, and the roster lookup
				// below is tried instead.
				if (Objects.equals(authModel.getUserId(), item.getLastMessageFrom())) {
					return mContext.getString(R.string.group_chat_info_you);
				}
			} catch (GeneralSecurityException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		//is someone else ?

		if (!TextUtils.isEmpty(item.getLastMessageFrom())) {
			RosterUser rosterUser = ChatUtils.resolveRosterUser(item.getLastMessageFrom());
			if (rosterUser != null) {
				return rosterUser.getFieldValue(RosterUser.DISPLAY_NAME);
			}
		}
		return null;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ChatRoom> getData() {
		return mData;
	}
}
