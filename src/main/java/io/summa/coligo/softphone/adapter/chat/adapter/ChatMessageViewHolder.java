/*
 * Binds the parts shared by every chat row: send time, edited label, a day separator, sender name
 * and avatar with presence, a status icon for the last outgoing message, and the deleted-message
 * placeholder. All data comes through ChatAdapterProvider, which also receives the clicks for
 * profile navigation, resending and the message options dialog. Subclasses call bind first and
 * then fill their own content, which they inflate into mChatContentHolder. bind shows or hides
 * that holder depending on whether the message is deleted. The separator compares the parsed
 * creation time of this message with that of the previous item in provider.getData().
 */
package io.summa.coligo.softphone.adapter.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.adapter.chat.ChatAdapterProvider;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.RosterUtils;
import io.summa.coligo.softphone.utils.TimeUtils;
import io.summa.coligo.softphone.widget.PresenceImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class ChatMessageViewHolder extends BaseViewHolder {

    public final static String TAG = "ChatMessageViewHolder";
    private TextView mEditedLabel;
    private PresenceImageView mChatAvatar;
    private TextView mUserDisplayName;
    private TextView mChatTime;
    private ImageView mChatStatus;
    /**
     * Package-visible container that subclasses inflate their own message layout into; it is
     * hidden for deleted messages.
     */
    RelativeLayout mChatContentHolder;
    private TextView mDeletedText;
    private ConstraintLayout mDateSeparatorHolder;
    private TextView mDateSeparator;
    private ImageView mResendMessage;
    private View mRoot;

    ChatMessageViewHolder(View root) {
        super(root);

        mChatContentHolder = (RelativeLayout) root.findViewById(R.id.chatContentHolder);
        mDeletedText = (TextView) root.findViewById(R.id.chatMessageDeletedText);
        mEditedLabel = (TextView) root.findViewById(R.id.tvEdited);
        mChatAvatar = (PresenceImageView) root.findViewById(R.id.ivAvatar);
        mChatTime = (TextView) root.findViewById(R.id.tvChatTime);
        mChatStatus = (ImageView) root.findViewById(R.id.ivStatus);
        mUserDisplayName = (TextView) root.findViewById(R.id.tvDisplayName);
        mDateSeparatorHolder = (ConstraintLayout) root.findViewById(R.id.separatorLayout);
        mDateSeparator = (TextView) root.findViewById(R.id.separator);
        mResendMessage = (ImageView) root.findViewById(R.id.ivResendMessage);

        mRoot = root;
    }

    @Override
    public void bind(final ChatAdapterProvider provider, int position) {
        // Every view state is set or reset in each bind because RecyclerView reuses this holder
        // for other messages.
        final ChatMessage message = provider.getItem(position);
        mChatTime.setText(TimeUtils.getHoursAndMinutesInLocalTimezone(message.getCreatedAt()));
        mEditedLabel.setVisibility(message.hasBeenEdited() ? View.VISIBLE : View.GONE);

        //setup date separator
        setupDateSeparator(mDateSeparatorHolder, mDateSeparator, message, position, provider);

        // The name view is optional here; when findViewById returned null, both the name and its
        // click-to-profile listener are skipped.
        if (mUserDisplayName != null) {
            mUserDisplayName.setText(resolveDisplayName(provider, message));
            mUserDisplayName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = mChatAvatar.getContext();
                    goToProfileActivity(context, provider, message);
                }
            });
        }

        mChatAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = mChatAvatar.getContext();
                goToProfileActivity(context, provider, message);
            }
        });
        mChatAvatar.setPresence(resolvePresence(provider, message));
        // Glide loads the provider's avatar and crops it to a circle. While loading, it shows
        // round initials built from the full display name on a slate grey background.
        Glide.with(mChatAvatar.getContext())
                .load(resolveAvatar(provider, message))
                .placeholder(CustomInitialsDrawable.builder(mChatAvatar.getContext())
                        .startConfig()
                        .isFullName()
                        .backgroundColorRes(R.color.slate_grey)
                        .endConfig()
                        .buildRound(resolveDisplayName(provider, message)))
                .transform(new CircleTransform(mChatAvatar.getContext()))
                .into(mChatAvatar);

        // These defaults are restored before the switch, so a recycled holder does not keep the
        // resend button or a hidden status from a previous message.
        mResendMessage.setVisibility(View.INVISIBLE);
        mChatStatus.setVisibility(View.VISIBLE);
        // Only the outgoing message equal to provider.getLastMessage() shows a status. SENDING and
        // SENT share the delivered circle and SEEN uses the seen circle. ERROR swaps the status
        // icon for a resend button that passes the message to provider.resendChatMessage.
        if (message.getDirection() == ChatMessage.Direction.OUTGOING && Objects.equals(message, provider.getLastMessage())) {
            switch (message.getStatus()) {
                case SENDING:
                    mChatStatus.setImageResource(R.drawable.chat_circle_delivered);
                    break;
                case SENT:
                    mChatStatus.setImageResource(R.drawable.chat_circle_delivered);
                    break;
                case ERROR:
                    // resend message
                    mChatStatus.setImageResource(R.drawable.chat_circle_delivered);
                    mChatStatus.setVisibility(View.GONE);
                    mResendMessage.setVisibility(View.VISIBLE);
                    mResendMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            provider.resendChatMessage(message);
                        }
                    });
                    break;
                case SEEN:
                    mChatStatus.setImageResource(R.drawable.chat_circle_seen);
                    break;
            }
        } else {
            mChatStatus.setVisibility(View.GONE);
        }

        if (message.isDeleted()) {
            mDeletedText.setVisibility(View.VISIBLE);
            mChatContentHolder.setVisibility(View.GONE);
            // Clearing the listener stops a reused holder from opening the options dialog for a
            // deleted message.
            mRoot.setOnLongClickListener(null);
        } else {
            mDeletedText.setVisibility(View.GONE);
            mChatContentHolder.setVisibility(View.VISIBLE);
            mRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    provider.createChatMessageOptionDialog(message);
                    return true;
                }
            });
        }
    }

    /**
     * When a roster user is found for the message, ProfileActivity opens with type 1 and that
     * user's extension, job title, avatar, company, name and id. When getUser returns null, the
     * activity is opened with only type 2.
     */
    private void goToProfileActivity(Context context, ChatAdapterProvider provider, ChatMessage message) {
        RosterUser rosterUser = resolveRosterUser(provider, message);
        if (rosterUser != null) {
            String extension = rosterUser.getFieldValue(RosterUser.EXTENSION);
            String jobTitle = rosterUser.getFieldValue(RosterUser.JOB_TITLE);
            String avatar = rosterUser.getFieldValue(RosterUser.AVATAR);
            String company = RosterUtils.getCompanyNameForRosterUser(rosterUser, context);
            String displayName = rosterUser.getFieldValue(RosterUser.DISPLAY_NAME);

            Intent intent = new Intent(context, ProfileActivity.class);

            intent.putExtra("extension", extension);
            intent.putExtra("job_title", jobTitle);
            intent.putExtra("avatar", avatar);
            intent.putExtra("company", company);
            intent.putExtra("username", displayName);
            intent.putExtra("type", 1);
            intent.putExtra("uid", rosterUser.getFieldValue(RosterUser.ID));

            context.startActivity(intent);
        } else {
            goToMyProfileActivity(context);
        }
    }

    private void goToMyProfileActivity(Context context) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("type", 2);
        context.startActivity(intent);
    }

    private String resolvePresence(ChatAdapterProvider provider, ChatMessage message) {
        return provider.resolvePresence(message);
    }

    private String resolveAvatar(ChatAdapterProvider provider, ChatMessage message) {
        return provider.resolveAvatar(message);
    }

    private String resolveDisplayName(ChatAdapterProvider provider, ChatMessage message) {
        return provider.getDisplayName(message);
    }

    private RosterUser resolveRosterUser(ChatAdapterProvider provider, ChatMessage message) {
        return provider.getUser(message);
    }

    private void setupDateSeparator(ConstraintLayout chatDateSeparator, TextView separator, ChatMessage message, int position, ChatAdapterProvider provider) {
        // Stays 0 if the creation time cannot be parsed, which places the message at the epoch for
        // separator purposes.
        long timestamp = 0;

        try {
            String createAt = message.getCreatedAt();
            // Creation times are read as UTC, while the output patterns below use the device's
            // default time zone, so the day compared and shown is the local day.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sf.parse(createAt);
            timestamp = date.getTime();
        } catch (ParseException e) {
            Log.e(TAG, "setupDateSeparator: ", e);
        }

        // Current time truncated to whole seconds; only its local calendar day is used afterwards.
        long today = (System.currentTimeMillis() / 1000) * 1000;

        String chatDate = getFormattedDateFromTimestamp(timestamp, "dd/MM/yyyy");
        String todayDate = getFormattedDateFromTimestamp(today, "dd/MM/yyyy");

        // The first item always gets a separator. Later items get one only when their local day,
        // formatted as dd/MM/yyyy, differs from the previous item's, so a run of messages on the
        // same day shares one header.
        if (position < 1) {
            chatDateSeparator.setVisibility(View.VISIBLE);
            separator.setText(resolveSeparatorText(chatDate, todayDate, today, separator.getContext(), timestamp));
        } else {
            // Reads the neighbour from provider.getData() at position - 1, so that list's order
            // must match adapter positions.
            ChatMessage previousMessage = provider.getData().get(position - 1);
            String date = previousMessage.getCreatedAt();
            Long previousTimeStamp = getTimeStampFromString(date, "yyyy-MM-dd'T'HH:mm:ss");
            String previuosDate = getFormattedDateFromTimestamp(previousTimeStamp, "dd/MM/yyyy");

            if (chatDate.equals(previuosDate)) {
                chatDateSeparator.setVisibility(View.GONE);
            } else {
                chatDateSeparator.setVisibility(View.VISIBLE);
                separator.setText(resolveSeparatorText(chatDate, todayDate, today, separator.getContext(), timestamp));
            }
        }
    }

    /**
     * Returns 0 on any failure, including a null string, because every Exception is caught.
     */
    private Long getTimeStampFromString(String dateString, String format) {
        long timestamp = 0;
        try {
            SimpleDateFormat sf = new SimpleDateFormat(format);
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sf.parse(dateString);
            timestamp = date.getTime();

            return timestamp;
        } catch (Exception e) {
            Log.e(TAG, "getTimeStampFromString: ", e);
        }

        return timestamp;
    }

    /**
     * Formats in the default time zone and locale; on any exception the result is the string "0",
     * which never equals a real dd/MM/yyyy date.
     */
    private String getFormattedDateFromTimestamp(long timestamp, String format) {
        String date = "0";

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            Date dateObject = new Date(timestamp);
            date = formatter.format(dateObject);

        } catch (Exception e) {
            Log.e(TAG, "getFormattedDateFromTimestamp: ", e);
        }

        return date;
    }

    /**
     * Compares formatted day strings rather than timestamps. The same day as now gives the today
     * string, and the day of now minus 86,400,000 ms (24 hours) gives the yesterday string.
     * Anything else is built from day name, comma, day number, suffix, space and month name; for
     * day 22 that is the day name, ", 22", "nd", a space and the month.
     */
    private String resolveSeparatorText(String chatDate, String todayDate, long today, Context c, long timestamp) {
        if (chatDate.equals(todayDate)) {
            return c.getString(R.string.today);
        } else {
            long yesterday = today - 86400000;
            String yesterdayDate = getFormattedDateFromTimestamp(yesterday, "dd/MM/yyyy");

            if (chatDate.equals(yesterdayDate)) {
                return c.getString(R.string.yesterday);
            } else {
                String dayOfWeek = getFormattedDateFromTimestamp(timestamp, "EEEE, d");
                String dayNumber = getFormattedDateFromTimestamp(timestamp, "d");
                String suffix = getDayOfMonthSuffix(Integer.parseInt(dayNumber), c);
                String month = getFormattedDateFromTimestamp(timestamp, "MMMM");

                return new StringBuilder(dayOfWeek).append(suffix).append(" ").append(month).toString();
            }
        }
    }

    /**
     * 11, 12 and 13 take the th suffix even though they end in 1, 2 or 3. Otherwise the last digit
     * picks st, nd, rd or th, so 21 gives st, 22 nd, 23 rd and 24 th.
     */
    public String getDayOfMonthSuffix(final int n, Context c) {
        if (n >= 11 && n <= 13) {
            return c.getResources().getString(R.string.th);
        }
        switch (n % 10) {
            case 1:
                return c.getResources().getString(R.string.st);
            case 2:
                return c.getResources().getString(R.string.nd);
            case 3:
                return c.getResources().getString(R.string.rd);
            default:
                return c.getResources().getString(R.string.th);
        }
    }
}
