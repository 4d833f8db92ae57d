/*
 * Shows a one-to-one chat's details screen. The chat id from the launching intent selects a
 * ChatRoom from ChatRoomProvider. A single background thread then builds the members list, with
 * the logged-in user first and then roster users who are active chat members, and posts back to
 * the UI thread to fill the top panel from the member at index 1. That shared list is written on
 * the executor thread and read on the UI thread by the click handlers and by the presence
 * observer, which is subscribed in onResume and removed in onPause. Clicks open the member's
 * profile, open ChatCreationActivity with the current member ids, or delete the chat and return to
 * MainActivity.
 */
package io.summa.coligo.softphone.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;

import io.summa.ImageCallback;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.chatroom.ChatMember;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomDeleteCallback;
import io.summa.coligo.grid.chatroom.ChatRoomProvider;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.RosterDefaultClient;
import io.summa.coligo.grid.roster.presence.RosterUserPresenceObserver;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.base.ColigoImageHandleActivity;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.RosterUtils;
import io.summa.coligo.softphone.widget.PresenceImageView;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ChatInfoActivity extends ColigoImageHandleActivity {
    public static final String CHAT_ID = "chat_id";

    public static final String TAG = "ChatInfoActivity";
    /**
     * Single-thread executor, so member lookups started by populateMembers run one at a time and
     * off the UI thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Set by setChatRoom. It stays null when no room matches chatId, and in that case the activity
     * finishes before anything reads it.
     */
    private ChatRoom chatRoom = null;
    private String chatId = null;
    /**
     * Synchronized because populateMembers replaces its content on the executor thread while
     * UI-thread code reads its size, index 1 and contains. Index 0 is the logged-in user whenever
     * getLoggedInUser could build one.
     */
    private List<RosterUser> members = Collections.synchronizedList(new ArrayList<>());
    private RosterDefaultClient rosterDefaultClient;

    @BindView(R.id.group_chat_info_toolbar)
    Toolbar toolbar;

    @BindView(R.id.ivChatAvatar)
    PresenceImageView chatAvatar;

    @BindView(R.id.tvChatInfoUserDisplayName)
    TextView userName;

    @BindView(R.id.tvChatInfoUserJobTitle)
    TextView userJobTitle;

    @BindView(R.id.tvChatInfoUserCompany)
    TextView userCompany;

    private Unbinder mUnbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_info);
        // ButterKnife.bind fills the @BindView fields and wires the @OnClick handler through
        // ChatInfoActivity_ViewBinding; the returned Unbinder is released in onDestroy.
        mUnbinder = ButterKnife.bind(this);
        getBundle();
        setChatRoom();
        // getBundle and setChatRoom both call finish() on failure; handleFinish runs at once
        // because onCreate is already on the UI thread. isFinishing() then keeps setUpToolbar and
        // populateMembers from using a null chatRoom.
        if(isFinishing()){
            return;
        }
        setUpToolbar();
        populateMembers();
    }

    /**
     * Reads CHAT_ID from the intent extras. A missing intent, missing extras, or a null or empty
     * id shows the generic error toast and finishes the activity.
     */
    private void getBundle() {
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                this.chatId = bundle.getString(CHAT_ID);

                if (this.chatId == null || this.chatId.isEmpty()) {
                    handleFinish(null);
                }
            } else {
                handleFinish(null);
            }
        } else {
            handleFinish(null);
        }
    }

    private void setUpToolbar() {
        if(toolbar != null){

            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            toolbar.setTitle(chatRoom.getResolvedChatName());
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Matches each roster user against the room's active members by id, keeping roster order; the
     * inner break adds a user at most once. For example, roster [A, B, C] with active member ids
     * {C, A} yields [A, C], and with logged-in user S it becomes [S, A, C]. The result is swapped
     * into members, and the top panel is refreshed on the UI thread.
     */
    private void populateMembers(){
        Runnable run = () -> {
            List<RosterUser> activeMembersFromRoster = new ArrayList<>();
            Collection<RosterUser> rosterUsers = RosterProvider.INSTANCE.get().getUsers();
            for (RosterUser user : rosterUsers){
                List<ChatMember> activeMembers = chatRoom.getActiveMembers(true);
                for(ChatMember chatMember: activeMembers){

                    String rosterUserId = user.getFieldValue(RosterUser.ID);
                    String chatRoomMemberId = chatMember.getId();

                    // Both ids must be non-empty, so two users who both lack an id are never
                    // treated as a match.
                    if(!TextUtils.isEmpty(rosterUserId) && !TextUtils.isEmpty(chatRoomMemberId) && chatMember.getId().equals(rosterUserId)){
                        activeMembersFromRoster.add(user);
                    break;
                    }
                }
            }

            RosterUser loggedInUser = getLoggedInUser();
            if(loggedInUser != null){
                // Inserted at index 0 so that index 1, read by setUpTopPanel and
                // goToMemberProfile, is the first roster match rather than the logged-in user.
                activeMembersFromRoster.add(0, loggedInUser);
            }

            // Replaces the whole content, so running this again never duplicates entries.
            members.clear();
            members.addAll(activeMembersFromRoster);

            // The screen may be gone by then, with its views unbound.
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    setUpTopPanel();
                }
            });
        };

        executor.execute(run);
    }

    /**
     * Linear search of the provider's rooms by chat id, skipping rooms whose id is null. With no
     * match it shows chat_info_error and calls finish(), which onCreate detects through
     * isFinishing().
     */
    private void setChatRoom() {
        Collection<ChatRoom> chatRooms = ChatRoomProvider.INSTANCE.get().getChatRooms();
        for(ChatRoom c: chatRooms){
            if(c.getChatId() != null && c.getChatId().equals(this.chatId)){
                this.chatRoom = c;
                break;
            }
        }

        if(this.chatRoom == null) {
            Toast.makeText(this, getText(R.string.chat_info_error), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }


    /**
     * Posts to the UI thread, so it can be called from any thread. A null error shows the generic
     * error_occurred_message toast; otherwise the error's own message is shown, then the screen
     * finishes.
     */
    private void handleFinish(final GridError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(error);
                ChatInfoActivity.this.finish();
            }
        });
    }


    private void showError(GridError error) {
        if (error == null) {
            Toast.makeText(this, R.string.error_occurred_message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Dispatches the four views wired by ChatInfoActivity_ViewBinding. The binding's debouncing
     * listeners drop rapid repeat taps before they reach this method.
     */
    @OnClick({R.id.clAddItem, R.id.clDeleteGroup, R.id.clMuteGroup, R.id.ivChatAvatar})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clAddItem:
                addMoreMembers();
                break;
            case R.id.clDeleteGroup:
                showDeleteChatDialog();
                break;
            case R.id.clMuteGroup:
                muteGroup();
                break;
            case R.id.ivChatAvatar:
                goToMemberProfile();
                break;
            default:
                break;
        }
    }

    /**
     * Opens ProfileActivity for the member at index 1, passing extension, job title, avatar id,
     * company, display name, id and type 1. Does nothing while members holds fewer than two
     * entries, for example before populateMembers has finished.
     */
    private void goToMemberProfile() {
        Log.d(TAG, "onClickGroupChatAvatar() called");
        if(members.size()>1){
            RosterUser selectedMember = members.get(1);

            if (selectedMember != null) {
                String extension = selectedMember.getFieldValue(RosterUser.EXTENSION);
                String jobTitle = selectedMember.getFieldValue(RosterUser.JOB_TITLE);
                String avatarId = selectedMember.getFieldValue(RosterUser.AVATAR);
                String fullName = selectedMember.getFieldValue(RosterUser.DISPLAY_NAME);
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("extension", extension);
                intent.putExtra("job_title", jobTitle);
                intent.putExtra("avatar", avatarId);
                intent.putExtra("company", RosterUtils.getCompanyNameForRosterUser(selectedMember, this));
                intent.putExtra("username", fullName);
                intent.putExtra("type", 1);
                intent.putExtra("uid", selectedMember.getFieldValue(RosterUser.ID));
                ChatInfoActivity.this.startActivity(intent);
            }
        }
    }

    /**
     * Appends each member's ID field to the caller's list in list order, so the logged-in user's
     * id comes first when present.
     */
    private void loadMembersIdList(ArrayList<String> membersIdList){
        for (RosterUser rosterUser : members) {
            membersIdList.add(rosterUser.getFieldValue(RosterUser.ID));
        }
    }

    /**
     * Sends the ids of everyone now in members, the logged-in user included, to
     * ChatCreationActivity under the "list" key. Until the first populateMembers run completes,
     * this list is empty.
     */
    private void addMoreMembers() {
        Log.d(TAG, "addMoreMembers() called");
        Intent addMemberScreen = new Intent(getApplicationContext(), ChatCreationActivity.class);
        ArrayList<String> membersIdList = new ArrayList<>();
        loadMembersIdList(membersIdList);
        Bundle listToSend = new Bundle();
        listToSend.putStringArrayList("list", membersIdList);
        addMemberScreen.putExtras(listToSend);
        startActivity(addMemberScreen);
    }

    private void muteGroup() {
        Log.d(TAG, "muteGroup() called");
        Toast.makeText(this, R.string.not_implemented, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for confirmation first: only the positive button deletes, and the negative one just
     * dismisses the dialog.
     */
    private void showDeleteChatDialog() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.chat_delete_dialog_title))
                .setMessage(getString(R.string.chat_delete_dialog_message))
                .setPositiveButton(getString(R.string.chat_delete_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteChatRoom();
                    }
                })
                .setNegativeButton(getString(R.string.chat_delete_dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Both callbacks switch to the UI thread via runOnUiThread before showing toasts or starting
     * activities, whichever thread the chat manager calls them on. On success the user is sent to
     * MainActivity; on failure the error message is shown and this screen stays open.
     */
    private void deleteChatRoom() {
        getGrid().getChatManager().deleteChat(chatRoom.getChatId(), new ChatRoomDeleteCallback() {
            @Override
            public void onChatDelete(ChatRoom... chatRooms) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChatInfoActivity.this, R.string.chat_deleted_info, Toast.LENGTH_SHORT).show();
                        startMainActivity();
                    }
                });
            }

            @Override
            public void onChatDeleteError(final GridError gridError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChatInfoActivity.this, gridError.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void startMainActivity() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front, removing the
        // activities above it, and reuses that instance instead of creating a new one. finish()
        // then removes this screen as well.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainActivity);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ButterKnife bindings, which nulls the view fields. Work posted earlier,
        // such as populateMembers' UI update, must therefore check isDestroyed before touching
        // views.
        if(mUnbinder!=null){
            mUnbinder.unbind();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribing here and unsubscribing in onPause limits presence updates to while the
        // screen is in the foreground, well before onDestroy nulls chatAvatar.
        registerRosterClient();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterRosterClient();
    }

    /**
     * Only the boolean callback acts; the String variant is empty. When the changed user is in
     * members, it sets the avatar's presence to that user's current presence on the UI thread.
     * Membership is checked with the list's contains, so RosterUser equality decides a match.
     */
    RosterUserPresenceObserver presenceObserver = new RosterUserPresenceObserver() {
        @Override
        public void onUserAvailabilityChange(RosterUser user, String s) {

        }

        @Override
        public void onUserAvailabilityChange(RosterUser user, boolean isAvailable) {
            ChatInfoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(members.contains(user)){
                        chatAvatar.setPresence(user.getPresence());
                    }
                }
            });
        }
    };

    /**
     * Casts the provider's default data client to RosterDefaultClient and keeps it, so
     * unregisterRosterClient removes the observer from that same client.
     */
    private void registerRosterClient(){
        rosterDefaultClient = (RosterDefaultClient) RosterProvider.INSTANCE.getDefaultDataClient();
        rosterDefaultClient.subscribe(presenceObserver);
    }

    private void unregisterRosterClient(){
        if(rosterDefaultClient != null){
            rosterDefaultClient.unsubscribe(presenceObserver);
        }
    }

    @Override
    protected ImageCallback getImageCallback() {
        return null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Fills the avatar and the name, job title and company rows from the member at index 1. With
     * fewer than two members, each row falls back to its chat_info_*_not_available string in
     * italics, and the avatar gets the generic placeholder.
     */
    private void setUpTopPanel() {
        String jobTitle = null, companyName = "", fullName = null, userIconURL = null, presence = null;

        Log.d(TAG, "setUpTopPanel() called");
        RosterUser selectedMember = null;
        if(members.size()>1){
            selectedMember = members.get(1);
        }

        if (selectedMember != null) {
            fullName = selectedMember.getFieldValue(RosterUser.DISPLAY_NAME);
            jobTitle = selectedMember.getFieldValue(RosterUser.JOB_TITLE);
            companyName = RosterUtils.getCompanyNameForRosterUser(selectedMember, this);
            userIconURL = selectedMember.getFieldValue(RosterUser.AVATAR);
            presence = selectedMember.getPresence();
        }

        // The placeholder shows initials on a round slate-grey drawable when a display name
        // exists, and avatar_placeholder otherwise. CircleTransform crops the loaded image to a
        // circle.
        Glide.with(getApplicationContext())
                .load(getAvatarUrl(userIconURL))
                .placeholder(fullName == null ? getResources().getDrawable(R.drawable.avatar_placeholder) :
                        CustomInitialsDrawable.builder(ChatInfoActivity.this).startConfig().isFullName()
                                .backgroundColorRes(R.color.slate_grey).endConfig().buildRound(fullName))
                .transform(new CircleTransform(getApplicationContext()))
                .into(chatAvatar);

        // presence stays null when no member was found at index 1.
        chatAvatar.setPresence(presence);

        userName.setText(TextUtils.isEmpty(fullName) ? getString(R.string.chat_info_username_not_available) : fullName);
        userJobTitle.setText(TextUtils.isEmpty(jobTitle) ? getString(R.string.chat_info_job_title_not_available) : jobTitle);
        userCompany.setText(TextUtils.isEmpty(companyName) ? getString(R.string.chat_info_company_not_available) : companyName);

        // Italic marks exactly the rows showing fallback text, using the same isEmpty tests as the
        // setText calls above.
        if(TextUtils.isEmpty(fullName)){
            userName.setTypeface(userName.getTypeface(), Typeface.ITALIC);
        }

        if(TextUtils.isEmpty(jobTitle)){
            userJobTitle.setTypeface(userName.getTypeface(), Typeface.ITALIC);
        }

        if(TextUtils.isEmpty(companyName)){
            userCompany.setTypeface(userCompany.getTypeface(), Typeface.ITALIC);
        }
    }

    /**
     * Builds a RosterUser for the signed-in account from the auth model's user id and the
     * connection's user settings (extension, job title, avatar, display name). Returns null when
     * there is no connection manager, no settings or no user id. It also returns null when reading
     * the id throws GeneralSecurityException, which is logged.
     */
    private RosterUser getLoggedInUser(){
        IConnectionManager connectionManager = getGrid().getConnectionManager();
        RosterUser user = null;

        if(connectionManager != null){
            SettingsState userSettings =  connectionManager.getUserSettings();
            String userId = null;

            try {
                userId = AuthModelProvider.INSTANCE.getActiveModel().getUserId();
            } catch (GeneralSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
                return user;
            }

            if(userSettings != null && userId != null){
                user = new RosterUser();
                user.setFieldValue(RosterUser.ID, userId);
                // The extension is read under the SettingsState.EXTENSION key, while the other
                // fields use the RosterUser key names on the settings.
                String extension = userSettings.getValue(SettingsState.EXTENSION);
                String jobTitle = userSettings.getValue(RosterUser.JOB_TITLE);
                String avatar = userSettings.getValue(RosterUser.AVATAR);
                String fullName = userSettings.getValue(RosterUser.DISPLAY_NAME);

                user.setFieldValue(RosterUser.EXTENSION, extension);
                user.setFieldValue(RosterUser.JOB_TITLE, jobTitle);
                user.setFieldValue(RosterUser.AVATAR, avatar);
                user.setFieldValue(RosterUser.DISPLAY_NAME, fullName);
            }
        }

        return user;
    }

    /**
     * Appends the avatar id directly to the avatar download link, with no separator; a prefix P
     * and id abc give Pabc. A null or empty id returns an empty string. So does a missing Avatar
     * from AvatarProvider, which is also logged as a warning.
     */
    private String getAvatarUrl(String avatarId) {
        String result = "";

        if (avatarId != null && !TextUtils.isEmpty(avatarId)) {
            Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
            if (avatar != null) {
                result = avatar.getDownloadLink() + avatarId;
            } else {
                Log.w(TAG, "We can't obtain avatar download link.");
            }
        }

        return result;
    }
}
