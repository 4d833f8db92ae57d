/*
 * Main screen of the softphone, built around a ViewPager of five fragments (roster, dialer,
 * phonebook, call history, chat list) linked to a TabLayout, plus a side drawer with menu rows, a
 * reach status list and a profile panel, and a connection-state bar. onCreate runs app
 * initialization, binds views, subscribes to settings, then builds the toolbar, drawer, pager and
 * tabs before routing the launch intent. Page changes drive the toolbar title, the fragment that
 * receives search events, whether the search menu is shown, and which fragment is told it is
 * visible. Auth, reach status and settings listeners do their UI work through runOnUiThread. Auth
 * and reach subscriptions are paired in onStart/onStop, and the settings subscription in
 * onCreate/onDestroy.
 */
package io.summa.coligo.softphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.avatar.AvatarProviderCallback;
import io.summa.coligo.grid.channel.SettingsListener;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.UriHelper;
import io.summa.coligo.grid.meetings.GetMeetingUrlCallback;
import io.summa.coligo.grid.reach.IReachStatusManager;
import io.summa.coligo.grid.reach.ReachStatusUpdateListener;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.softphone.InitializationService;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.DrawerItemsAdapter;
import io.summa.coligo.softphone.adapter.ReachStatusAdapterProvider;
import io.summa.coligo.softphone.adapter.ViewPagerAdapter;
import io.summa.coligo.softphone.fragment.CallHistoryFragment;
import io.summa.coligo.softphone.fragment.ChatListFragment;
import io.summa.coligo.softphone.fragment.DialerFragment;
import io.summa.coligo.softphone.fragment.IDialerFragmentCallback;
import io.summa.coligo.softphone.fragment.ISearchFragmentCallback;
import io.summa.coligo.softphone.fragment.IUnreadMessageCallback;
import io.summa.coligo.softphone.fragment.PhonebookFragment;
import io.summa.coligo.softphone.fragment.RosterFragment;
import io.summa.coligo.softphone.helper.CallHelper;
import io.summa.coligo.softphone.helper.CommonHelper;
import io.summa.coligo.softphone.helper.MeetingsHelper;
import io.summa.coligo.softphone.helper.SharedPreferencesAppManager;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.FragmentVisibilityListener;
import io.summa.coligo.softphone.widget.PresenceImageView;
import io.summa.coligo.softphone.widget.dialer.AppCompatDialerActivity;

import java.security.GeneralSecurityException;

/**
 * Acts as the dialer fragment's callback for placing calls, as the drawer adapter's click target,
 * and as the sink for the chat list's unread counter.
 */
public class MainActivity extends AppCompatDialerActivity implements IDialerFragmentCallback,
        DrawerItemsAdapter.DrawerClickInterface, IUnreadMessageCallback {

    public static final String TAG = "MainActivity";
    /**
     * Keys under which each page fragment is stored in the saved state bundle; setupAdapter reads
     * them back with the same keys, so a rename must change both sides.
     */
    public final static String ROSTER_FRAGMENT_TAG = "roster_fragment";
    public final static String DIALER_FRAGMENT_TAG = "dialer_fragment";
    public final static String PHONEBOOK_FRAGMENT_TAG = "phonebook_fragment";
    public final static String CALL_LOG_FRAGMENT_TAG = "call_log_fragment_name";
    public final static String CHAT_FRAGMENT_TAG = "chat_fragment";

    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @BindView(R.id.optionsList)
    ListView lvOptions;
    @BindView(R.id.expendable_status_list)
    ExpandableListView expendableList;
    @BindView(R.id.tabs)
    TabLayout tabLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbarTitle)
    TextView tvToolbarTitle;
    @BindView(R.id.tvConnectionState)
    TextView tvConnectionState;
    @BindView(R.id.llConnectionState)
    LinearLayout llConnectionState;
    @BindView(R.id.tvUserInfoName)
    TextView tvUserInfoName;
    @BindView(R.id.tvUserInfoNumber)
    TextView tvUserInfoNumber;
    @BindView(R.id.ivUserInfoAvatar)
    PresenceImageView ivUserIfoAvatar;

    /**
     * Fragment of the current page that receives search menu events; setTabTitleAndSearch sets it
     * and leaves it null on the dialer page.
     */
    private ISearchFragmentCallback searchCallback;

    private Unbinder mUnbinder;

    /**
     * Page indices; they must match the order of addFragment calls in setupAdapter and the
     * getTabAt indices in setupTabIcons and unreadCounterUpdated.
     */
    private final int ROSTER = 0;
    private final int DIALER = 1;
    private final int PHONEBOOK = 2;
    private final int CALLLOGS = 3;
    private final int CHAT_LIST=4;

    private ViewPagerAdapter adapter;

    private RosterFragment mRosterFragment;
    private DialerFragment mDialerFragment;
    private PhonebookFragment mPhonebookFragment;
    private CallHistoryFragment mCallHistoryFragment;
    private ChatListFragment mChatlistFragment;

    private ActionBarDrawerToggle drawerToggle;
    private ImageView mHamburgerReplacement;

    private IReachStatusManager mReachManager;

    /**
     * Drives the expandable reach status list in the drawer; it is created in onCreate and used by
     * onResume and by the reach listener.
     */
    private ReachStatusAdapterProvider reachStatusAdapterProvider;

    /**
     * Main-looper handler created lazily by postDisplayToConnectionBar for the delayed connection
     * bar updates.
     */
    private Handler mConnectionHandler;

    /**
     * Holds the delayed onboarding launch so that onPause and onDestroy can cancel it.
     */
    private Handler onboardingHandler;

    /**
     * Read by onCreateOptionsMenu; only handleSearchMenuVisibility changes it, and that method
     * also invalidates the menu so the flag takes effect.
     */
    private boolean showSearchMenu;

    /**
     * All three connection callbacks make the same call, because setConnectionState reads the
     * current state from the connection manager rather than from which callback fired.
     */
    AuthListener authListener = new AuthListener() {
        @Override
        public void onConnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setConnectionState();
                }
            });
        }

        @Override
        public void onConnecting() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setConnectionState();
                }
            });
        }

        @Override
        public void onDisconnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setConnectionState();
                }
            });
        }

        @Override
        public void onError(GridError error) {
            Log.e(TAG, "onError: " + error.getErrorMessage());
        }
    };

    @Override
    protected void onNetworkDisconnected() {

    }

    /**
     * Only page selection matters here; scroll callbacks are ignored.
     */
    private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected() called with: position = [" + position + "]");
            setTabTitleAndSearch(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any getGrid() call in this method.
        InitializationService.run(getApplicationContext());


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mUnbinder = ButterKnife.bind(this);

        // Unsubscribed in onDestroy, so settings updates reach this activity for its whole
        // lifetime, including while stopped.
        getGrid().getSettingsManager().subscribe(mSettingsUpdateListener);

        initializeToolbar();
        initializeNavigationDrawer();
        // The adapter must be set before setupWithViewPager so that one tab is created per page,
        // and setupTabIcons must follow, since getTabAt returns null until those tabs exist.
        setupViewPager(savedInstanceState);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
        reachStatusAdapterProvider = new ReachStatusAdapterProvider(this, expendableList);
        // Applies the extras of the launch intent after the pager exists, because the routing
        // calls setCurrentItem.
        getBundle(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A fragment is saved only if it is added; setupAdapter restores each one by the same tag
        // so the pager reuses the same instances after recreation.
        if (mRosterFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, ROSTER_FRAGMENT_TAG, mRosterFragment);
        if (mDialerFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, DIALER_FRAGMENT_TAG, mDialerFragment);
        if (mPhonebookFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, PHONEBOOK_FRAGMENT_TAG, mPhonebookFragment);
        if (mCallHistoryFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, CALL_LOG_FRAGMENT_TAG, mCallHistoryFragment);
        if (mChatlistFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, CHAT_FRAGMENT_TAG, mChatlistFragment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Routes notification extras to a page. Each check is independent, so when several extras are
     * present the last setCurrentItem wins: a chat notification plus a missed-call extra ends on
     * the call history page.
     */
    private void getBundle(Intent intent) {
        if(intent==null) {
            return;
        }
        if (intent.getStringExtra("chat_notification_group_intent") != null) {
            viewPager.setCurrentItem(CHAT_LIST, true);
        }
        if (intent.getStringExtra("missed_call_notification_group_intent") != null) {
            viewPager.setCurrentItem(CALLLOGS, true);
        }
        if (intent.getStringExtra("missed_call_notification_group_intent") != null) {
            MeetingsHelper.openMeetings(MainActivity.this, getGrid().getMeetingsManager().getJoinMeetingUrl(intent.getStringExtra("missed_call_notification_group_intent")));
        }
        // Shows the chat list first, then opens ChatActivity 200 ms later with the same chat_id.
        // The Runnable reads chat_id from the captured intent when it runs.
        if (intent.getStringExtra("chat_id") != null) {
            viewPager.setCurrentItem(CHAT_LIST, true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent chatIntent = new Intent(MainActivity.this, ChatActivity.class);
                    Bundle b = new Bundle();
                    b.putString("chat_id", intent.getStringExtra("chat_id"));
                    chatIntent.putExtras(b);
                    startActivity(chatIntent);
                }
            }, 200);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to an already running instance are routed the same way as the launch
        // intent.
        getBundle(intent);
    }

    /**
     * The toggle is created only once; syncState and the drawer menu adapter run on every call.
     */
    private void initializeNavigationDrawer() {
        if (drawerToggle == null) {
            // Passing a null toolbar ties the toggle to the action bar; the overridden drawer
            // callbacks have empty bodies, so drawer events do nothing beyond the default listener
            // behaviour they replace.
            drawerToggle = new ActionBarDrawerToggle(
                    this, mDrawerLayout, null,
                    R.string.app_name,
                    R.string.app_name) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }
            };
            mDrawerLayout.setDrawerListener(drawerToggle);

        }
        drawerToggle.syncState();

        // The order of these strings is the order of the drawer rows the adapter shows.
        String[] menuItems = {getString(R.string.navigation_my_profile), getString(R.string.navigation_my_meeting_room), getString(R.string.navigation_share_my_meeting_room), getString(R.string.navigation_settings)};
        DrawerItemsAdapter adapter = new DrawerItemsAdapter(this, R.layout.drawer_item_layout, menuItems);
        lvOptions.setAdapter(adapter);

    }

    /**
     * The action bar title and home button are turned off because the toolbar carries its own
     * title view and a custom image that opens the drawer.
     */
    private void initializeToolbar() {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            // The drawer open click is wired only when an action bar exists after
            // setSupportActionBar.
            mHamburgerReplacement = (ImageView) toolbar.findViewById(R.id.hamburgerReplacement);
            mHamburgerReplacement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDrawerLayout != null)
                        mDrawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }
    }

    /**
     * Builds the search action only when the current page wants it. Each listener checks
     * searchCallback when the event fires, so events reach whatever fragment is current at that
     * moment; the hint, though, is fixed when the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showSearchMenu) {
            getMenuInflater().inflate(R.menu.main_search, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchView searchView = null;
            if (searchItem != null) {
                // Expanding starts the fragment's search mode and collapsing clears its query;
                // returning true lets the expand or collapse go ahead.
                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        if (searchCallback != null)
                            searchCallback.initializeSearch();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        if (searchCallback != null)
                            searchCallback.onQueryClear();
                        return true;
                    }
                });
                searchView = (SearchView) searchItem.getActionView();
            }
            if (searchView != null) {
                searchView.setQueryHint(resolveQueryHint());
                // Submit and text change both forward to onQueryTextChange, so pressing search
                // just re-applies the current text as a filter.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if (searchCallback != null)
                            searchCallback.onQueryTextChange(query);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (searchCallback != null)
                            searchCallback.onQueryTextChange(newText);
                        return true;
                    }
                });

                // Restyles the SearchView's inner text field, looked up by the support library id
                // of its query field.
                EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
                searchEditText.setTextAppearance(this, R.style.CustomSearchViewEditTextStyle);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Chooses the hint from the runtime type of searchCallback; null, as on the dialer page, falls
     * through to an empty string.
     */
    private String resolveQueryHint() {
        if (searchCallback instanceof RosterFragment)
            return getString(R.string.filter_roster_hint);
        else if (searchCallback instanceof PhonebookFragment)
            return getString(R.string.filter_phonebook_hint);
        else if (searchCallback instanceof CallHistoryFragment)
            return getString(R.string.filter_calls_hint);
        else if (searchCallback instanceof ChatListFragment)
            return getString(R.string.filter_chats_hint);
        else
            return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Only reached when the toggle does not consume the item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Invalidating makes the system call onCreateOptionsMenu again, which rebuilds or omits the
     * search item and refreshes its hint.
     */
    private void handleSearchMenuVisibility(boolean isVisible) {
        showSearchMenu = isVisible;
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the unsubscribe in onStop, so connection events are only handled while the
        // activity is visible.
        getConnectionManager().subscribe(authListener);

        // The reach manager is fetched on each start and may be null; onStop unsubscribes from
        // this same reference.
        mReachManager = getGrid().getReachManager();

        if (mReachManager != null)
            mReachManager.subscribe(reachStatusUpdateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any number typed in the dialer is cleared whenever the activity leaves the screen.
        mDialerFragment.clearText();
        getConnectionManager().unsubscribe(authListener);
        if (mReachManager != null)
            mReachManager.unsubscribe(reachStatusUpdateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the profile panel and connection bar on every return to the foreground, since
        // callbacks were not received while stopped.
        setProfilePanel();
        setConnectionState();
        reachStatusAdapterProvider.refreshData();

        //Handle onboarding
        SharedPreferencesAppManager sharedPreferencesAppManager = new SharedPreferencesAppManager(this);
        boolean shouldShowOnboarding = false;
        try {
            // Defaults to true, so onboarding is shown when no value is stored; a
            // GeneralSecurityException leaves the flag false and skips onboarding. This method
            // never writes the preference.
            shouldShowOnboarding = sharedPreferencesAppManager.getBooleanSharedPreference(SharedPreferencesAppManager.PREF_SHOW_ONBOARDING, true);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (shouldShowOnboarding) {
            // Before onboarding, calls are enabled if they are currently off; a failure is only
            // logged and onboarding still gets scheduled.
            if(!getGrid().getCallManager().callsEnabled()){
                try {
                    getGrid().getCallManager().enableCalls(true);
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (onboardingHandler == null) {
                onboardingHandler = new Handler();
            }

            // Onboarding opens 3000 ms after resume; onPause removes this callback, so leaving
            // within 3 s cancels it and the next onResume schedules it again.
            onboardingHandler.postDelayed(() -> startActivity(new Intent(MainActivity.this, OnboardingActivity.class)), 3000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null removes every pending callback and message on this handler.
        if (onboardingHandler != null)
            onboardingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Tab indices follow page order. The chat tab alone gets a custom layout, because
     * unreadCounterUpdated later finds its tvUnread badge inside that view.
     */
    private void setupTabIcons() {
        if (tabLayout != null) {
            TabLayout.Tab tabRoster = tabLayout.getTabAt(0);
            if (tabRoster != null)
                tabRoster.setIcon(R.drawable.roster_tab_states);

            TabLayout.Tab tabDialer = tabLayout.getTabAt(1);
            if (tabDialer != null)
                tabDialer.setIcon(R.drawable.dialer_tab_states);

            TabLayout.Tab tabPhonebook = tabLayout.getTabAt(2);
            if (tabPhonebook != null)
                tabPhonebook.setIcon(R.drawable.phonebook_tab_states);

            TabLayout.Tab tabCallHistory = tabLayout.getTabAt(3);
            if (tabCallHistory != null)
                tabCallHistory.setIcon(R.drawable.call_history_tab_states);

            TabLayout.Tab tabChat = tabLayout.getTabAt(4);
            if (tabChat != null) {
                // The custom view replaces the default icon view, so the icon is set on the
                // layout's own tab_icon ImageView.
                tabChat.setCustomView(R.layout.badged_tab_view);
                if (tabChat.getCustomView() != null) {
                    ImageView imageView = tabChat.getCustomView().findViewById(R.id.tab_icon);
                    imageView.setImageResource(R.drawable.chatlist_tab_states);
                }
            }
        }
    }

    /**
     * With an offscreen limit of 5 and five pages, every fragment stays created no matter which
     * page is shown.
     */
    private void setupViewPager(Bundle savedInstanceState) {
        this.adapter = new ViewPagerAdapter(getSupportFragmentManager());
        setupAdapter(adapter, savedInstanceState);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(viewPagerListener);
        // The page change listener is not called for the page shown at start, so title, search
        // target and visibility are set here for it.
        setTabTitleAndSearch(viewPager.getCurrentItem());
    }

    /**
     * On a restore the fragments come back from the fragment manager by tag; otherwise new ones
     * are made. The order of the addFragment calls defines the page indices used everywhere else.
     */
    private void setupAdapter(ViewPagerAdapter adapter, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mRosterFragment = (RosterFragment) getSupportFragmentManager().getFragment(savedInstanceState, ROSTER_FRAGMENT_TAG);
            mDialerFragment = (DialerFragment) getSupportFragmentManager().getFragment(savedInstanceState, DIALER_FRAGMENT_TAG);
            mPhonebookFragment = (PhonebookFragment) getSupportFragmentManager().getFragment(savedInstanceState, PHONEBOOK_FRAGMENT_TAG);
            mCallHistoryFragment = (CallHistoryFragment) getSupportFragmentManager().getFragment(savedInstanceState, CALL_LOG_FRAGMENT_TAG);
            mChatlistFragment = (ChatListFragment) getSupportFragmentManager().getFragment(savedInstanceState, CHAT_FRAGMENT_TAG);
        } else {
            mRosterFragment = new RosterFragment();
            // Only the dialer is created through a factory, with the DIALER UI state.
            mDialerFragment = DialerFragment.newInstance(DialerFragment.UI_STATE.DIALER);
            mPhonebookFragment = new PhonebookFragment();
            mCallHistoryFragment = new CallHistoryFragment();
            mChatlistFragment = new ChatListFragment();
        }

        adapter.addFragment(mRosterFragment);
        adapter.addFragment(mDialerFragment);
        adapter.addFragment(mPhonebookFragment);
        adapter.addFragment(mCallHistoryFragment);
        adapter.addFragment(mChatlistFragment);
    }

    @Override
    public void onCallMade(String number) {
        // An empty or null number from the dialer is ignored rather than passed to CallHelper.
        if (TextUtils.isEmpty(number)) return;

        CallHelper.getInstance().call(this, number);
    }

    @Override
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    //////////////////////////////////////////////
    //////////////////////////////////////////////
    //////////////Drawer Menu//////////////////
    //////////////////////////////////////////////
    //////////////////////////////////////////////


    @Override
    public void settingsClicked() {
        Intent startSettingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(startSettingsIntent);
    }

    @Override
    public void profileClicked() {
        Intent intentProfile = new Intent(this, ProfileActivity.class);
        intentProfile.putExtra("type", 2);
        startActivity(intentProfile);
    }

    /**
     * Asks the meetings manager for the host URL; both outcomes are switched to the UI thread
     * before touching views or starting the meetings screen.
     */
    @Override
    public void meetingRoomClicked() {
        getGrid().getMeetingsManager().getHostMeetingUrl(new GetMeetingUrlCallback() {
            @Override
            public void onGetMeetingURLSuccess(String meetingUrl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onMeetingSuccess: " + meetingUrl);
                        MeetingsHelper.openMeetings(MainActivity.this, meetingUrl);
                    }
                });
            }

            @Override
            public void onError(GridError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.meeting_open_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Shares the invite URL through the system chooser as plain text; an empty or null URL shows a
     * toast instead.
     */
    @Override
    public void shareMeetingRoomClicked() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String url = getGrid().getMeetingsManager().getInviteMeetingUrl();
        if (TextUtils.isEmpty(url)) {
            CommonHelper.getInstance().showToast(this, R.string.chat_meeting_invite_get_fail);
        } else {
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, MainActivity.this.getString(R.string.chat_share_message_title)));
        }
    }

    /**
     * Example: position 3 calls callHistoryTabSelected, routes search to the call history
     * fragment, shows the search menu and sets the call history title. Position 1 clears the
     * search target and hides the menu. Any other position keeps the app name title and the
     * previous target.
     */
    private void setTabTitleAndSearch(int position) {
        String title = getString(R.string.app_name);
        switch (position) {
            case ROSTER:
                if (mRosterFragment != null) {
                    mRosterFragment.rosterTabSelected();
                    searchCallback = mRosterFragment;
                }
                title = getString(R.string.roster_label);
                break;
            case PHONEBOOK:
                if (mPhonebookFragment != null) {
                    mPhonebookFragment.phonebookTabSelected();
                    searchCallback = mPhonebookFragment;
                }
                title = getString(R.string.phonebook_label);
                break;
            case CALLLOGS:
                if (mCallHistoryFragment != null) {
                    mCallHistoryFragment.callHistoryTabSelected();
                    searchCallback = mCallHistoryFragment;
                }
                title = getString(R.string.call_history_label);
                break;
            case CHAT_LIST:
                if (mChatlistFragment != null) {
                    mChatlistFragment.chatListTabSelected();
                    searchCallback = mChatlistFragment;
                }
                title = getString(R.string.chat_label);
                break;
            case DIALER:
                searchCallback = null;
                title = getString(R.string.dialer_label);
                break;
        }
        // The search menu is shown on every page but the dialer.
        handleSearchMenuVisibility(position != DIALER);

        // Runs whether or not the fragment fields are set, and it reads the fragment from the
        // adapter.
        handleFragmentVisibility(position);

        // Sets the toolbar title through the analytics wrapper around TextView.setText.
        HeapInternal.suppress_android_widget_TextView_setText(tvToolbarTitle, title);
    }

    /*
    * Method that handle visibility for the current selected fragment
    * */
    private void handleFragmentVisibility(int position) {
        ((FragmentVisibilityListener) adapter.getItem(position)).onVisibilityChanged(true);

        // The newly shown page is notified first and the previously shown page after it. On the
        // first call lastVisiblePosition is -1, so only the new page is notified. Each pager
        // fragment is cast to FragmentVisibilityListener, so all of them must implement it.
        if (lastVisiblePosition != -1 && adapter.getItem(lastVisiblePosition) != null) {
            ((FragmentVisibilityListener) adapter.getItem(lastVisiblePosition)).onVisibilityChanged(false);
        }

        lastVisiblePosition = position;
    }

    /**
     * Index of the page last reported visible; -1 until the first page selection.
     */
    private int lastVisiblePosition = -1;

    /**
     * Every call schedules a read 1 s later, so a burst of auth events produces several runnables,
     * each showing the state current when it runs. Connected hides the bar; connecting and any
     * other state show it with matching text.
     */
    public void setConnectionState() {
        postDisplayToConnectionBar(new Runnable() {
            @Override
            public void run() {
                // ButterKnife's unbind in onDestroy sets the bound view fields to null, and this
                // check covers runnables that fire after that.
                if (llConnectionState != null && tvConnectionState != null) {
                    ConnectionManager.ConnState connState = getGrid().getConnectionManager().getConnectionState();
                    if (connState == ConnectionManager.ConnState.CONNECTED) {
                        tvConnectionState.setText(R.string.connection_connected);
                        llConnectionState.setVisibility(View.GONE);
                    } else if (connState == ConnectionManager.ConnState.CONNECTING) {
                        llConnectionState.setVisibility(View.VISIBLE);
                        tvConnectionState.setText(R.string.connection_connecting);
                    } else {
                        llConnectionState.setVisibility(View.VISIBLE);
                        tvConnectionState.setText(R.string.connection_not_connected);
                    }
                }
            }
        });
    }

    /**
     * Each reach event updates the drawer status list on the UI thread; start and stop both just
     * re-read the current status.
     */
    ReachStatusUpdateListener reachStatusUpdateListener = new ReachStatusUpdateListener() {
        @Override
        public void onStatusStop() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reachStatusAdapterProvider.setCurrentStatus();
                }
            });
        }

        @Override
        public void onStatusStart(String status) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reachStatusAdapterProvider.setCurrentStatus();
                }
            });
        }

        @Override
        public void onStatusAdded(String status) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reachStatusAdapterProvider.addStatus(status);
                }
            });
        }

        @Override
        public void onStatusDeleted(String status) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reachStatusAdapterProvider.removeStatus(status);
                }
            });
        }

        @Override
        public void onDeviceAndForwardOverrides() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reachStatusAdapterProvider.updateForwardingStatuses();
                }
            });
        }
    };

    /**
     * The handler uses the main looper, so the runnable may touch views even when called off the
     * UI thread; every update is delayed by 1000 ms.
     */
    private void postDisplayToConnectionBar(Runnable run) {
        if (mConnectionHandler == null)
            mConnectionHandler = new Handler(Looper.getMainLooper());
        mConnectionHandler.postDelayed(run, 1000L);
    }

    /**
     * Back closes an open drawer first; only with the drawer closed does it fall through to the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    ///////////On Back to call click
    @Override
    public void onBackToCallClicked() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding clears the view fields, which later callbacks check for null.
        if (mUnbinder != null)
            mUnbinder.unbind();
        if (onboardingHandler != null) {
            // Drops any pending onboarding launch and the handler itself.
            onboardingHandler.removeCallbacksAndMessages(null);
            onboardingHandler = null;
        }

        //We don't need presence anymore

        getGrid().getSettingsManager().unsubscribe(mSettingsUpdateListener);
    }

    /**
     * Example: 5 shows "5", 150 shows "*" because anything over 99 becomes a star, and 0 hides the
     * badge. It does nothing if the tabs or the chat tab's custom view are missing.
     */
    @Override
    public void unreadCounterUpdated(final int unreadMessages) {
        if (tabLayout == null) {
            return;
        }
        TabLayout.Tab chatTab = tabLayout.getTabAt(4);
        String value = Integer.toString(unreadMessages);
        if (unreadMessages > 99) {
            value = "*";
        }
        if (chatTab != null && chatTab.getCustomView() != null) {
            TextView textView = ((TextView) chatTab.getCustomView().findViewById(R.id.tvUnread));
            HeapInternal.suppress_android_widget_TextView_setText(textView, value);
            if (unreadMessages == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only received settings and presence update errors affect the screen; job title callbacks do
     * nothing, and a presence update is only logged.
     */
    private SettingsListener mSettingsUpdateListener = new SettingsListener() {

        @Override
        public void onSettingsReceived(final SettingsState settingsState) {
            Log.d(TAG, "onSettingsReceived() called with: settingsState = [" + settingsState + "]");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null settings state leaves the panel as it was.
                    if (settingsState != null) {
                        setProfilePanel();
                    }
                }
            });
        }

        @Override
        public void onJobTitleUpdated(String jobTitle) {

        }

        @Override
        public void onPresenceUpdated(boolean hidden) {
            Log.d(TAG, "onPresenceUpdated() called with: state = [" + hidden + "]");
        }

        @Override
        public void onJobTitleUpdateError(String jobTitle) {

        }

        @Override
        public void onPresenceUpdateError(boolean shown) {
            Log.d(TAG, "onPresenceUpdateError() called with: state = [" + shown + "]");
            //refresh the profile panel after an error in setting presence
            setProfilePanel();
        }
    };


    /**
     * Fills the drawer profile panel from the connection manager's user settings. If the
     * connection manager or its settings are null, the name and number views keep their text while
     * presence becomes offline and the avatar falls back to a placeholder.
     */
    private void setProfilePanel() {
        IConnectionManager connectionManager = getGrid().getConnectionManager();
        String userDisplayName = null;
        String avatarUrl = null;
        String presenceValue = null;
        if (connectionManager != null) {
            SettingsState settingsState = connectionManager.getUserSettings();

            if (settingsState != null) {
                userDisplayName = settingsState.getValue(SettingsState.DISPLAY_NAME);
                String rawUri = settingsState.getValue(SettingsState.EXTENSION);
                HeapInternal.suppress_android_widget_TextView_setText(tvUserInfoName, userDisplayName);

                // The extension is stored as a URI; UriHelper extracts the number part for
                // display.
                HeapInternal.suppress_android_widget_TextView_setText(tvUserInfoNumber, UriHelper.parseNumberFromUri(rawUri));
                presenceValue = settingsState.getValue(SettingsState.PRESENCE_HIDE);
                avatarUrl = settingsState.getValue(SettingsState.AVATAR);
                // When no Avatar is cached yet, one is requested and this method runs again on
                // success; meanwhile the raw settings value is loaded as is. With a cached Avatar,
                // the settings value is turned into a download link.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
                    if (avatar == null) {
                        AvatarProvider.INSTANCE.getAvatar(new AvatarProviderCallback() {
                            @Override
                            public void onSuccess(Avatar avatar) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setProfilePanel();
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                                Log.w(TAG, "We can't obtain avatar download link.");
                            }
                        });
                    } else {
                        avatarUrl = avatar.getAvatarDownloadLink(avatarUrl);
                    }
                }
            }
        }
        // Presence is "online" only when PRESENCE_HIDE equals SettingsState.PRESENCE_SHOWN. Null or
        // any other value gives "offline".
        ivUserIfoAvatar.setPresence(presenceValue != null && presenceValue.equals(SettingsState.PRESENCE_SHOWN) ? "online" : "offline");
        // The placeholder is a round initials drawable built from the display name when one
        // exists, otherwise a generic avatar image; Glide shows it until the image loads or if
        // avatarUrl is null, and crops the result to a circle.
        Glide.with(ivUserIfoAvatar.getContext())
                .load(avatarUrl)
                .placeholder(userDisplayName != null && !userDisplayName.isEmpty() ? CustomInitialsDrawable.builder(ivUserIfoAvatar.getContext())
                        .startConfig()
                        .isFullName()
                        .backgroundColorRes(R.color.slate_grey)
                        .endConfig()
                        .buildRound(userDisplayName) : ivUserIfoAvatar.getContext().getDrawable(R.drawable.avatar_placeholder))
                .transform(new CircleTransform(ivUserIfoAvatar.getContext()))
                .into(ivUserIfoAvatar);
    }
}
