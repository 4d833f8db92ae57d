/*
 * Shows call log search results in a RecyclerView, taking each row's CallLog, formatted number and
 * time from the provider it is built with. Construction registers the adapter with that provider,
 * so the provider's data updates trigger a full refresh here. Each bind sets the direction icon
 * and time colour, a tap-to-call listener, the caller name, and an avatar loaded by Glide with an
 * initials or generic placeholder.
 */
package io.summa.coligo.softphone.adapter.calllog.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.callhistory.CallLog;
import io.summa.coligo.grid.callhistory.CallLogHelper;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.viewholder.CallLogHolder;
import io.summa.coligo.softphone.helper.CallHelper;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;

/**
 * RecyclerView adapter to populate call log search results from {@link CallListSearchAdapterProvider}
 */
public class CallListSearchAdapter extends RecyclerView.Adapter<CallLogHolder> {

	public static final String TAG = "CallListSearchAdapter";

	private final CallListSearchAdapterProvider mProvider;
	private final Drawable placeholderAvatar;

	public CallListSearchAdapter(@NonNull CallListSearchAdapterProvider provider) {
		mProvider = provider;
		// Registering here lets the provider's setData refresh this adapter; before registration
		// its updates change the list without notifying anyone.
		mProvider.setAdapter(this);
		// Loaded once and shared by every row whose name is the unknown label.
		placeholderAvatar = ContextCompat.getDrawable(provider.getContext(), R.drawable.avatar_placeholder);
	}

	@NonNull
	@Override
	public CallLogHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_list_item, parent, false);
		return new CallLogHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull CallLogHolder holder, int position) {
		final CallLog callLog = mProvider.getItem(position);
		FragmentActivity context = mProvider.getContext();

		holder.mTvCallLogNumber.setText(mProvider.resolvePhoneNumber(callLog));
		holder.mTvCallLogStartTime.setText(mProvider.resolveTimestamp(callLog));

		final String direction = CallLogHelper.getInstance().resolveCallType(callLog);
		// Missed calls get the tomato time colour, while incoming and outgoing share slate grey.
		switch (direction) {
			case "incoming":
				holder.mIvCallDirectionIcon.setImageResource(R.drawable.ic_call_received);
				holder.mTvCallLogStartTime.setTextColor(holder.mTvCallLogStartTime.getResources()
						.getColor(R.color.slate_grey));
				break;
			case "outgoing":
				holder.mIvCallDirectionIcon.setImageResource(R.drawable.ic_call_made);
				holder.mTvCallLogStartTime.setTextColor(holder.mTvCallLogStartTime.getResources()
						.getColor(R.color.slate_grey));
				break;
			case "missed":
				holder.mIvCallDirectionIcon.setImageResource(R.drawable.ic_call_missed);
				holder.mTvCallLogStartTime.setTextColor(holder.mTvCallLogStartTime.getResources()
						.getColor(R.color.tomato));
				break;
		}

		// A new listener is set on every bind, so a recycled row never dials a number from an item
		// it showed earlier.
		holder.mClMain.setOnClickListener(v -> {
			Context c = v.getContext();
			if (c != null) {
				CallHelper.getInstance().call(c, mProvider.resolvePhoneNumber(callLog));
			}
		});

		String userName = CallLogHelper.getInstance().resolveUserName(callLog);
		// Empty or null names fall back to the localized unknown label, so the name view is never
		// blank.
		if (TextUtils.isEmpty(userName)) {
			userName = context.getString(R.string.unknown);
		}
		holder.mTvUsername.setText(userName);

		String userAvatarLink;
		String avatarLink = CallLogHelper.getInstance().resolveAvatarLink(callLog);

		// Local content URIs go to Glide as they are; any other link becomes a download link
		// through the shared Avatar, and with no Avatar or no link the load gets null.
		if (!TextUtils.isEmpty(avatarLink)) {
			if (avatarLink != null && avatarLink.startsWith("content://")) {
				userAvatarLink = avatarLink;
			} else {
				Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
				if (avatar != null) {
					userAvatarLink = avatar.getAvatarDownloadLink(avatarLink);
				} else {
					userAvatarLink = null;
					Log.w(TAG, "We can't obtain avatar download link.");
				}
			}
		} else {
			userAvatarLink = null;
		}

		// The placeholder is an initials drawable built from the full name unless the name equals
		// the call_log_unknown string, in which case the shared generic avatar is used; the loaded
		// image is cropped to a circle.
		holder.mIvAvatar.setTransparentPresence();
		Glide.with(context)
				.load(userAvatarLink)
				.placeholder(
						!context.getString(R.string.call_log_unknown).equals(userName)
								? CustomInitialsDrawable.builder(context)
								.startConfig()
								.isFullName()
								.backgroundColorRes(R.color.slate_grey)
								.endConfig()
								.buildRound(userName)
								: placeholderAvatar
				).transform(new CircleTransform(context)).into(holder.mIvAvatar);
	}

	@Override
	public int getItemCount() {
		return mProvider.getItemCount();
	}
}
