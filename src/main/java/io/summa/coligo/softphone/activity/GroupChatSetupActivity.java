/*
 * Lets the user name a new group chat and then create it. Member IDs arrive as the "list" intent
 * extra and are matched against the roster to fill the member list. The menu action asks the chat
 * manager to create a private group chat from those IDs and the trimmed name. On success the
 * screen finishes and opens ChatActivity with the new chat id; on failure it re-enables the action
 * and shows a toast. Back navigation rebuilds the ID list from the matched users and returns to
 * ChatCreationActivity.
 */
package io.summa.coligo.softphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;

import io.summa.ImageCallback;
import io.summa.MediaToolkit;
import io.summa.coligo.grid.chatroom.CHAT_TYPE;
import io.summa.coligo.grid.chatroom.CreateRoomChatCallback;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.base.ColigoImageHandleActivity;
import io.summa.coligo.softphone.adapter.groupchat.ChatSetupScreenAdapter;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.KeyboardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class GroupChatSetupActivity extends ColigoImageHandleActivity {

    public static final String TAG = "GroupChatSetupActivity";

    @BindView(R.id.rvMemberList)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ivGroupImage)
    ImageView ivGroupImage;
    @BindView(R.id.etGroupName)
    EditText etGroupName;

    private ChatSetupScreenAdapter adapter;
    /**
     * Roster users whose ID matched an entry of memberList, in memberList order; the adapter
     * displays this list, and back navigation reads its IDs again.
     */
    private ArrayList<RosterUser> selectedUsers = new ArrayList<>();
    private Unbinder mUnbinder;
    /**
     * Null when the launching intent has no extras. These raw IDs go straight to createGroupChat,
     * while back navigation sends only the IDs of matched roster users, so an ID with no roster
     * match is dropped on back.
     */
    private ArrayList<String> memberList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat_setup_layout);
        // Views must be bound before the init calls below, because each of them uses a bound view.
        mUnbinder = ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            memberList = extras.getStringArrayList("list");
        }

        // initRecyclerView depends on memberList having been read from the extras just above.
        initClickListeners();
        initRecyclerView();
        initToolbar();
    }

    private void initClickListeners() {

        ivGroupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the group image only shows a "not implemented" toast.
                Toast.makeText(GroupChatSetupActivity.this, R.string.not_implemented, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initRecyclerView() {
        // Must fill selectedUsers before the adapter is constructed, since the adapter is given
        // that list.
        prepareListOfUsers();

        adapter = new ChatSetupScreenAdapter(selectedUsers);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * For each ID, scans the whole roster and adds every user whose ID field equals it. IDs with
     * no match are skipped, and duplicates add repeat entries. Example: memberList ["a","b","a"]
     * with only user a in the roster yields [a, a]. Objects.equals copes with a null ID field.
     */
    private void prepareListOfUsers() {
        if (memberList == null) return;
        Collection<RosterUser> usersCollection = getGrid().getRosterManager().getRoster().getUsers();
        for (String id : memberList) {
            for (RosterUser user : usersCollection) {
                if (Objects.equals(user.getFieldValue(RosterUser.ID), id)) {
                    selectedUsers.add(user);
                }
            }
        }
    }

    private void initToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Recreates the options menu now that the toolbar is the action bar, so
        // onCreateOptionsMenu inflates the create action into it.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_create_group_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Disabling the item first stops repeated taps from sending more create requests while one
        // is pending; both failure paths below re-enable it.
        enableOptionMenu(item, false);
        // Both callbacks hop onto the UI thread before touching the menu item, starting activities
        // or showing toasts.
        getGrid().getChatManager().createGroupChat(CHAT_TYPE.PRIVATE, memberList, getChatRoomName(), new CreateRoomChatCallback() {
            @Override
            public void onChatCreate(final String chatId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null chatId is treated as a failure, just like onChatCreatedError.
                        if (chatId != null) {
                            Log.d(TAG, "Chat created");
                            // after room creation go to open chat
                            Intent newActivity = new Intent(getApplicationContext(), ChatActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("chat_id", chatId);
                            newActivity.putExtras(bundle);
                            // With CLEAR_TOP and SINGLE_TOP, an existing ChatActivity in the task
                            // has the activities above it cleared and receives this intent,
                            // instead of a second instance being stacked.
                            newActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // Finishing first keeps this setup screen out of the back stack once
                            // the chat opens.
                            finish();
                            startActivity(newActivity);
                        } else {
                            // user can try again to create chat
                            enableOptionMenu(item, true);
                            Toast.makeText(getApplicationContext(), R.string.chat_create_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onChatCreatedError(final GridError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableOptionMenu(item, true);
                        Toast.makeText(getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        return true;
    }

    private void enableOptionMenu(MenuItem item, boolean enable) {
        item.setEnabled(enable);
    }

    private String getChatRoomName() {
        // Whitespace is trimmed; a blank field is passed on as an empty name without any check
        // here.
        return etGroupName.getText().toString().trim();
    }

    /**
     * Opens the soft keyboard for the group-name field; onResume posts it with a delay.
     */
    Runnable keyboardRunnable = new Runnable() {
        @Override
        public void run() {
            KeyboardUtils.openSoftInput(etGroupName, GroupChatSetupActivity.this);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        etGroupName.requestFocus();
        // On every resume, the field gets focus and the keyboard is shown one second later.
        etGroupName.postDelayed(keyboardRunnable, 1000);
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where binding never happened; unbind clears the view
        // fields.
        if (mUnbinder != null) mUnbinder.unbind();
        super.onDestroy();
    }

    // Images

    public void updateAvatarImage() {
        // Opens the base class's image chooser; the result arrives through the callback from
        // getImageCallback.
        createImageChooserDialog();
    }

    @Override
    protected ImageCallback getImageCallback() {
        // onImage loads the chosen file into the group image as a circle, showing the camera
        // placeholder while loading and on a load error. It does nothing if the activity is
        // finishing or the file is null.
        return new ImageCallback() {
            @Override
            public void onImage(final File image) {
                Log.d(TAG, "ImageCallback.onImage");
                if (getApplicationContext() != null && !isFinishing() && image != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(getApplicationContext())
                                    .load(image)
                                    .placeholder(R.drawable.grey_camera_placeholder)
                                    .error(R.drawable.grey_camera_placeholder)
                                    .transform(new CircleTransform(getApplicationContext()))
                                    .into(ivGroupImage);
                        }
                    });
                }
            }

            @Override
            public void onCancel(MediaToolkit.CANCEL reason) {
                Log.d(TAG, "ImageCallback.onCancel - " + reason);
            }

            @Override
            public void onError(final MediaToolkit.ERROR error) {
                Log.e(TAG, "ImageCallback.onError: [ " + error.name() + " ]");
                if (getApplicationContext() != null && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Timeout and cropping errors get their own messages; every other
                            // error shows the generic "unavailable" message.
                            if (error == MediaToolkit.ERROR.TIMEOUT_ERROR) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.media_toolkit_timeout_error), Toast.LENGTH_SHORT).show();
                            } else if (error == MediaToolkit.ERROR.CROPPING_ERROR) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.media_toolkit_cropping_error), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.media_toolkit_unavailable_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Appends each selected user's ID to the given list, keeping selection order.
     */
    private void loadMembersIdList(List<String> list) {
        for (RosterUser user : selectedUsers) list.add(user.getFieldValue(RosterUser.ID));
    }

    @Override
    public void onBackPressed() {
        // Returns the current selection as the "list" extra so ChatCreationActivity can show it
        // again; finishing first removes this screen from the stack.
        Intent newActivity = new Intent(getApplicationContext(), ChatCreationActivity.class);
        ArrayList<String> list = new ArrayList<>();
        loadMembersIdList(list);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list", list);
        newActivity.putExtras(bundle);
        finish();
        startActivity(newActivity);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch while some view has focus clears the name field's focus and hides the
        // keyboard. The event is then dispatched as usual, so the touch still reaches its target.
        if (getCurrentFocus() != null) {
            etGroupName.clearFocus();
            KeyboardUtils.closeSoftInput(etGroupName, this);
        }
        return super.dispatchTouchEvent(event);
    }

}
