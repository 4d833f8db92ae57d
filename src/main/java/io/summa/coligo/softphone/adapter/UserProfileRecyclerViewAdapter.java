/*
 * Shows a profile as a scrolling list built from one mixed list of items: a top panel, category
 * headers, category entries and meeting invites. getItemViewType maps each item's class to a view
 * type, onCreateViewHolder inflates the matching row layout, and onBindViewHolder sends the holder
 * to a configure method for that type. The items list and the profileType value are shared by
 * every row and decide which click actions are attached. Favourite toggling and meeting invites
 * call into the grid managers, and the invite path reports its result back on the UI thread.
 */
package io.summa.coligo.softphone.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.chatroom.BackgroundMessagingService;
import io.summa.coligo.grid.chatroom.CHAT_TYPE;
import io.summa.coligo.grid.chatroom.CreateRoomChatCallback;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.Profile;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.container.Category;
import io.summa.coligo.softphone.adapter.container.CategoryElement;
import io.summa.coligo.softphone.adapter.container.MeetingInvite;
import io.summa.coligo.softphone.adapter.container.TopPanel;
import io.summa.coligo.softphone.adapter.viewholder.CategoryItemViewHolder;
import io.summa.coligo.softphone.adapter.viewholder.CategoryViewHolder;
import io.summa.coligo.softphone.adapter.viewholder.DefaultItemViewHolder;
import io.summa.coligo.softphone.adapter.viewholder.MeetingInviteViewHolder;
import io.summa.coligo.softphone.adapter.viewholder.TopPanelViewHolder;
import io.summa.coligo.softphone.helper.CallHelper;
import io.summa.coligo.softphone.helper.CommonHelper;
import io.summa.coligo.softphone.image.CircleTransform;

import java.util.List;

public class UserProfileRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = UserProfileRecyclerViewAdapter.class.getSimpleName();
    /**
     * View type codes: getItemViewType returns them and onCreateViewHolder and onBindViewHolder
     * switch on them, so all three must agree.
     */
    private final int TOP_PANEL = 0;
    private final int CATEGORY = 1;
    private final int CATEGORY_ELEMENT = 2;
    private final int MEETING_INVITE = 3;
    /**
     * The list is kept by reference from the caller, and each position is read from it at bind
     * time.
     */
    private List<Object> items;
    private Context context;
    /**
     * Controls click behaviour. 0 sends favourite changes as a broadcast, 1 sends them through the
     * roster manager, and 2 attaches no actions to category entries.
     */
    private int profileType;

    public UserProfileRecyclerViewAdapter(List<Object> items, Context context, int profileType) {
        this.items = items;
        this.context = context;
        this.profileType = profileType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Rows are inflated with attachToRoot false because RecyclerView attaches each row itself
        // when it lays it out.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case TOP_PANEL:
                View topPanelView = inflater.inflate(R.layout.user_profile_top_panel_layout, parent, false);
                viewHolder = new TopPanelViewHolder(topPanelView);
                break;
            case CATEGORY:
                View categoryView = inflater.inflate(R.layout.user_profile_category_layout, parent, false);
                viewHolder = new CategoryViewHolder(categoryView);
                break;
            case CATEGORY_ELEMENT:
                View categoryElementView = inflater.inflate(R.layout.user_profile_category_item_layout, parent, false);
                viewHolder = new CategoryItemViewHolder(categoryElementView);
                break;
            case MEETING_INVITE:
                View meetingInviteView = inflater.inflate(R.layout.user_profile_meeting_item_layout, parent, false);
                viewHolder = new MeetingInviteViewHolder(meetingInviteView);
                break;
            // getItemViewType only returns the four known codes, so this fallback row is built
            // only if some other code asks for a different view type.
            default:
                View v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                viewHolder = new DefaultItemViewHolder(v);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch uses the holder's own view type rather than recomputing it from the item, and
        // the instanceof guard stops a bad cast if the two ever disagree.
        int viewType = holder.getItemViewType();

        switch (viewType) {
            case TOP_PANEL:
                if (holder instanceof TopPanelViewHolder) {
                    configureTopPanelView((TopPanelViewHolder) holder, position);
                }
                break;
            case CATEGORY:
                if (holder instanceof CategoryViewHolder) {
                    configureCategoryView((CategoryViewHolder) holder, position);
                }
                break;
            case CATEGORY_ELEMENT:
                if (holder instanceof CategoryItemViewHolder) {
                    configureCategoryItemView((CategoryItemViewHolder) holder, position);
                }
                break;
            case MEETING_INVITE:
                if (holder instanceof MeetingInviteViewHolder) {
                    configureMeetingItemView((MeetingInviteViewHolder) holder, position);
                }
                break;
            default:
                if (holder instanceof DefaultItemViewHolder) {
                    configureDefaultItem((DefaultItemViewHolder) holder, position);
                }
                break;
        }
    }

    private void configureCategoryItemView(CategoryItemViewHolder holder, int position) {
        // Every configure method checks the bounds again and also checks the item's class, so a
        // list changed after layout is logged or skipped instead of throwing.
        if (position < items.size() && position >= 0) {
            if (items.get(position) instanceof CategoryElement) {
                CategoryElement categoryElement = (CategoryElement) items.get(position);
                holder.getCategoryItemData().setText(categoryElement.getData());
                holder.getCategoryItemTitle().setText(categoryElement.getTitle());

                // Holders are recycled, so the old listener is cleared first. Without this, a row
                // that once showed an email could keep opening the mail app after it is rebound to
                // an entry with no action or to a profile of type 2.
                holder.getCategoryItemHolder().setOnClickListener(null);
                // Profile type 2 gets no click actions on its entries
                if (profileType != 2) {
                    // Only EMAIL, PHONE and EXTENSION entries get a listener; any other type stays
                    // inert because its listener was cleared above.
                    switch (categoryElement.getType()) {
                        case Profile.EMAIL:
                            // The data is copied into a final local at bind time, so the click
                            // acts on the value shown when the row was bound.
                            final String emailAddress = categoryElement.getData();
                            holder.getCategoryItemHolder().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:" + emailAddress));
                                    context.startActivity(intent);
                                }
                            });
                            break;
                        case Profile.PHONE:
                        case Profile.EXTENSION:
                            final String number = categoryElement.getData();
                            holder.getCategoryItemHolder().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CallHelper.getInstance().call(context, number);
                                }
                            });
                            break;
                    }
                }
            }
        } else {
            Log.e(TAG, "configureCategoryItemView: position out of bounds: " + position + ", size: " + items.size());
        }
    }

    private void configureCategoryView(CategoryViewHolder holder, int position) {
        if (position < items.size() && position >= 0) {
            if (items.get(position) instanceof Category) {
                Category category = (Category) items.get(position);
                // The header text is upper-cased with the device's default locale, so the result
                // can differ between languages.
                holder.getCategoryTitle().setText(category.getCategoryTitle().toUpperCase());

            }
        } else {
            Log.e(TAG, "configureCategoryView: position out of bounds: " + position + ", size: " + items.size());
        }
    }

    private void configureTopPanelView(TopPanelViewHolder holder, int position) {
        if (position < items.size() && position >= 0) {
            if (items.get(position) instanceof TopPanel) {
                TopPanel topPanel = (TopPanel) items.get(position);

                TextView userName = holder.getUserName();
                TextView userPosition = holder.getUserPosition();
                TextView userCompany = holder.getUserCompany();
                ImageView userAvatar = holder.getUserAvatar();
                final ImageView userFavourite = holder.getUserFavourite();

                ConstraintLayout topViewHolder = holder.getTopViewHolder();

                if (userName != null) {
                    userName.setText(topPanel.getUserName());
                }

                if (userAvatar != null) {
                    String avatarURL = topPanel.getAvatarURL();

                    // Content URIs point at local data and are loaded as they are. Any other
                    // non-empty value is treated as a path relative to the avatar server.
                    if (!TextUtils.isEmpty(avatarURL) && !avatarURL.startsWith("content://")) {
                        Avatar avatar = AvatarProvider.INSTANCE.getAvatar();

                        if (avatar != null) {
                            // The download link is joined to the raw path from the panel. For
                            // example, link L and path P give L followed by P. If no Avatar is
                            // available, the bare path is loaded as it is.
                            avatarURL = avatar.getDownloadLink() + topPanel.getAvatarURL();
                        } else {
                            Log.w(TAG, "We can't obtain avatar download link.");
                        }
                    }

                    // The placeholder drawable doubles as the error drawable, so an empty or
                    // failed URL still shows the default avatar, cropped to a circle by
                    // CircleTransform.
                    Glide.with(userAvatar.getContext()).
                            load(avatarURL).
                            placeholder(R.drawable.avatar_placeholder).
                            error(R.drawable.avatar_placeholder).
                            transform(new CircleTransform(userAvatar.getContext())).
                            into(userAvatar);
                }

                if (userPosition != null) {
                    // Empty job title or company hides its view instead of showing a blank line.
                    if (TextUtils.isEmpty(topPanel.getJobTitle())) {
                        holder.setUserPositionVisibility(View.GONE);
                    } else {
                        holder.getUserPosition().setText(topPanel.getJobTitle());
                    }
                }

                if (userCompany != null) {
                    if (TextUtils.isEmpty(topPanel.getCompany())) {
                        holder.setUserCompanyVisibility(View.GONE);
                    } else {
                        holder.getUserCompany().setText(topPanel.getCompany());
                    }
                }

                if (topViewHolder != null) {
                    // Locations 0 and 1 show the teal panel with a working favourite star, and
                    // location 2 shows the peach panel with the star hidden. Any other value
                    // leaves the background and the star as they were.
                    if (topPanel.getPanelLocation() == 0 || topPanel.getPanelLocation() == 1) {
                        topViewHolder.setBackgroundColor(context.getResources().getColor(R.color.light_teal));
                        userFavourite.setVisibility(View.VISIBLE);
                        // The star drawable is set from the current state before the listener is
                        // attached, so the first click flips the state the user can see.
                        setFavouriteImageView(userFavourite, topPanel.isFavorite());
                        setFavouriteClickListener(userFavourite, topPanel);
                    } else if (topPanel.getPanelLocation() == 2) {
                        topViewHolder.setBackgroundColor(context.getResources().getColor(R.color.dark_peach));
                        userFavourite.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            Log.e(TAG, "configureTopPanelView: position out of bounds: " + position + ", size: " + items.size());
        }
    }

    /**
     * Each click sends the current favourite state to the backend, then flips both the icon and
     * the TopPanel flag. The next click therefore acts in the opposite direction.
     */
    private void setFavouriteClickListener(final ImageView userFavourite, final TopPanel topPanel) {
        userFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (profileType) {
                    case 0:
                        // Phonebook contacts are toggled through a broadcast
                        Intent intent = new Intent();
                        intent.setAction(PhonebookContact.BROADCAST_ACTION_FAVORITES);
                        Bundle intentBundle = new Bundle();
                        intentBundle.putString(PhonebookContact.BROADCAST_ACTION_FAVORITES_ID, topPanel.getUid());
                        // The broadcast carries the state from before the toggle. For example, a
                        // contact that is a favourite sends true, and the receiver takes that as a
                        // request to remove it.
                        intentBundle.putBoolean(PhonebookContact.BROADCAST_ACTION_FAVORITES_IS_FAVORITE, topPanel.isFavorite());

                        intent.putExtras(intentBundle);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        // For roster members, a current favourite is removed and anything else is
                        // added, both keyed by the panel's uid.
                        if (topPanel.isFavorite()) {
                            GridProvider.INSTANCE.obtain(context).getRosterManager().removeFavoriteMember(topPanel.getUid());
                        } else {
                            GridProvider.INSTANCE.obtain(context).getRosterManager().addFavoriteMember(topPanel.getUid());
                        }
                        break;
                }

                // The icon is set from the negated flag before the flag itself is flipped, so both
                // end up showing the same new state.
                setFavouriteImageView(userFavourite, !topPanel.isFavorite());
                topPanel.setIsFavorite(!topPanel.isFavorite());
            }
        });
    }

    private void setFavouriteImageView(ImageView userFavourite, boolean isFavorite) {
        if (userFavourite != null) {
            if (isFavorite) {
                // A filled star marks a favourite and an outlined star marks a non-favourite.
                userFavourite.setImageDrawable(context.getDrawable(R.drawable.ic_grade_black_24dp));
            } else {
                userFavourite.setImageDrawable(context.getDrawable(R.drawable.ic_star_border_black_24dp));
            }
        }
    }

    private void configureMeetingItemView(MeetingInviteViewHolder holder, int position) {
        if (position < items.size() && position >= 0) {
            if (items.get(position) instanceof MeetingInvite) {
                MeetingInvite meetingInvite = (MeetingInvite) items.get(position);
                // Only the roster user id is captured at bind time. The meeting URL is read when
                // the row is clicked.
                final String rosterUserId = meetingInvite.getRosterUserId();

                holder.getMeetingItemHolder().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The invite URL is read from the meetings manager at click time, so the
                        // message carries whatever URL is current then.
                        final String meetingUrl = GridProvider.INSTANCE.obtain(context).getMeetingsManager().getInviteMeetingUrl();

                        // The invite takes two asynchronous steps in order. First a direct chat
                        // with the roster user is created, and only its returned chatId can be
                        // used to queue the message holding the meeting URL.
                        GridProvider.INSTANCE.obtain(context).getChatManager().createChat(CHAT_TYPE.DIRECT, rosterUserId, new CreateRoomChatCallback() {
                            @Override
                            public void onChatCreate(String chatId) {
                                BackgroundMessagingService.enqueueSendMessage(context, chatId, meetingUrl, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CommonHelper.getInstance().showToast(context, context.getString(R.string.chat_meeting_invite_sent));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError() {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CommonHelper.getInstance().showToast(context, context.getString(R.string.chat_meeting_invite_sending_fail));
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onChatCreatedError(GridError error) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonHelper.getInstance().showToast(context, context.getString(R.string.chat_meeting_invite_sending_fail));
                                    }
                                });
                            }
                        });
                    }
                });
            }
        } else {
            Log.e(TAG, "configureCategoryItemView: position out of bounds: " + position + ", size: " + items.size());
        }
    }

    /**
     * Binds nothing; this row keeps its inflated layout as it is.
     */
    private void configureDefaultItem(DefaultItemViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The first matching class wins, and an item of any other class is reported as TOP_PANEL.
        // configureTopPanelView then skips it because it is not a TopPanel, so that row keeps its
        // layout defaults.
        if (items.get(position) instanceof TopPanel) {
            return TOP_PANEL;
        } else if (items.get(position) instanceof Category) {
            return CATEGORY;
        } else if (items.get(position) instanceof CategoryElement) {
            return CATEGORY_ELEMENT;
        } else if (items.get(position) instanceof MeetingInvite) {
            return MEETING_INVITE;
        }

        return TOP_PANEL;
    }
}
