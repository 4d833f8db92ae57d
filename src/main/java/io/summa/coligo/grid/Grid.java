/*
 * Builds and holds the grid client's object graph: the constructor creates every manager, then
 * groups server channels into separate ChannelStack instances. Each stack comes from a
 * ChannelStackBuilder with the shared socket provider, optional message callbacks copied from a
 * manager's listener map and, for most stacks, a connection-state dependency with a manager as
 * stack listener. Only after all stacks exist does each listed manager receive this Grid through
 * registerGridController. The typed channel getters read stack fields that are assigned only
 * during construction. onContextDestroy unsubscribes the auth channel and disconnects the socket,
 * and getMetrics gathers a diagnostic snapshot.
 */
package io.summa.coligo.grid;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.avatar.IAvatarManager;
import io.summa.coligo.grid.base.ApiManager;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.callhistory.ICallLogManager;
import io.summa.coligo.grid.channel.ChannelStack;
import io.summa.coligo.grid.channel.ChannelStackBuilder;
import io.summa.coligo.grid.channel.GridChannel;
import io.summa.coligo.grid.channel.GridChannelDependencyProvider;
import io.summa.coligo.grid.channel.impl.AlerterChannel;
import io.summa.coligo.grid.channel.impl.AuthChannel;
import io.summa.coligo.grid.channel.impl.AvatarChannel;
import io.summa.coligo.grid.channel.impl.CallHistoryChannel;
import io.summa.coligo.grid.channel.impl.DriveChannel;
import io.summa.coligo.grid.channel.impl.MappingChannel;
import io.summa.coligo.grid.channel.impl.MeetingsChannel;
import io.summa.coligo.grid.channel.impl.NotificationChannel;
import io.summa.coligo.grid.channel.impl.PhonebookChannel;
import io.summa.coligo.grid.channel.impl.ProfileChannel;
import io.summa.coligo.grid.channel.impl.ReachChannel;
import io.summa.coligo.grid.channel.impl.RosterChannel;
import io.summa.coligo.grid.channel.impl.RosterPresenceChannel;
import io.summa.coligo.grid.channel.impl.SettingsChannel;
import io.summa.coligo.grid.channel.impl.SophoChannel;
import io.summa.coligo.grid.channel.impl.chat.ChatManagementChannel;
import io.summa.coligo.grid.chatroom.IChatManager;
import io.summa.coligo.grid.chatroom.IChatRoomManager;
import io.summa.coligo.grid.configuration.Configuration;
import io.summa.coligo.grid.configuration.Endpoint;
import io.summa.coligo.grid.context.ContextLifecycle;
import io.summa.coligo.grid.helper.FileStorageHelper;
import io.summa.coligo.grid.helper.SharedPreferencesManagerImpl;
import io.summa.coligo.grid.meetings.IMeetingsManager;
import io.summa.coligo.grid.phoenix.Socket;
import io.summa.coligo.grid.phonebook.IPhonebookManager;
import io.summa.coligo.grid.roster.IRosterManager;
import io.summa.coligo.grid.settings.ISettingsManager;
import io.summa.coligo.grid.sopho.ISophoConnectionManager;

import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Public getters hand out managers through their interface types, while the overridden ...Internal
 * getters return concrete managers and channels. Nothing here can replace a manager or stack after
 * the constructor has run.
 */
public final class Grid extends ApiManager implements ContextLifecycle {

    /**
     * Log tag taken from the class name and shared by every log call in this class.
     */
    private final String tag = Grid.class.getSimpleName();
    /**
     * Supplies the meetings endpoint during instantiate and the main endpoint for getMainEndpoint
     * and the metrics URL.
     */
    private final Configuration configuration;
    private final Context context;
    /**
     * Holds the single-channel ReachChannel stack, which getReachChannelInternal reads.
     */
    private ChannelStack statusChannelStack;
    /**
     * The auth stack (AuthChannel then SettingsChannel). Both of their getters and
     * getLastChannelInternal read it, so it must be built before any of them is called.
     */
    private ChannelStack channelStack;
    private ChannelStack phonebookChannelStack;
    private ChannelStack avatarChannelStack;
    private ChannelStack callLogChannelStack;
    private ChannelStack sophoChannelStack;
    private ChannelStack rosterChannelStack;
    private ChannelStack rosterPresenceChannelStack;
    private ChannelStack profileChannelStack;
    private ChannelStack notificationChannelStack;
    private ChannelStack chatManagementChannelStack;
    private ChannelStack driveChannelStack;
    private ChannelStack meetingsChannelStack;

    /**
     * Manager fields stay null until instantiate assigns them. Any getter called earlier would
     * return null.
     */
    private ConnectionManager mConnectionManager;
    private SettingsManager mSettingsManager;
    private PhoenixSocket mPhoenixSocket;
    private CallManager mCallManager;
    private AlerterManager mAlerterManager;
    private PhoneStateManager mPhoneStateManager;
    private PhonebookManager mPhonebookManager;
    private RosterManager mRosterManager;
    private AvatarManager mAvatarManager;
    private ChatManager mChatManager;
    private CallLogManager mCallLogManager;
    private NotificationManager mNotificationManager;
    private SophoConnectionManager mSophoManager;
    private ProfileManager mProfileManager;
    private LifecycleStatusManager lifecycleStatusManager;
    private ReachManager mReachManager;
    private DriveManager mDriveManager;
    /**
     * Created first in instantiate because the file helper reads it through
     * getSharedPreferencesManagerInternal.
     */
    private SharedPreferencesManagerImpl mSharedPreferences;
    private FileStorageHelper mFileHelper;
    private ChatRoomManager mChatRoomManager;
    private ErrorManager mErrorManager;
    private MeetingsManager mMeetingsManager;

    /**
     * Channel dependency provider. Used on {@link ChannelStack} level
     * @see #instantiate()
     */
    private final GridChannelDependencyProvider connStateProvider = new GridChannelDependencyProvider() {
        // Reads the connection state on every call instead of caching it, so stacks always see the
        // current state. Field initializers run before the constructor body, when
        // mConnectionManager is still null, so this is only usable after instantiate has assigned
        // it.
        @Override
        public Object getDependency() {
            return mConnectionManager.getConnectionState();
        }
    };

    /**
     * Socket provider. Used on {@link ChannelStack} level.
     * @see #instantiate()
     */
    private final SocketProvider socketProvider = new SocketProvider() {
        // Resolves the socket lazily on each obtain call. Stacks and ChatRoomManager can therefore
        // be built before any connection exists and still pick up whatever socket the
        // PhoenixSocket holds at the time of use.
        @Override
        public Socket obtain() {
            return mPhoenixSocket.getSocket();
        }
    };

    /**
     * Create a Grid instance based on these elements:
     * @param configuration configuration that contains backend urls
     */
    Grid(final Context context, final Configuration configuration) {
        // Both fields are assigned before instantiate runs because it passes context to several
        // managers and reads the meetings endpoint from configuration.
        this.configuration = configuration;
        this.context = context;
        // init all the grid managers and controllers
        try {
            // instantiate must come first: registerControllers hands this Grid to managers that
            // may reach the stacks and channels through the getters, and those only exist once
            // instantiate has built them.
            instantiate();
            registerControllers();
        } catch (Exception e) {
            // Any failure, whether reflective channel creation or a GeneralSecurityException from
            // registerControllers, is logged only in debug builds and rethrown unchecked with the
            // cause attached. A Grid is therefore never returned half-built.
            if (BuildConfigGridExtensions.isDebug()) Log.e(tag, "Grid: ", e);
            throw new RuntimeException("Couldn't instantiate channels", e);
        }
    }

    /**
     * Create all the grid managers, then build the channel stacks
     * necessary for the grid communication.
     */
    private void instantiate()
            throws NoSuchMethodException, InstantiationException, IllegalAccessException,
            InvocationTargetException {
        // Only reports whether construction runs on the main looper thread; it does not enforce
        // either thread.
        Log.w(tag, "instantiate grid is on MAIN thread: " + (Looper.myLooper() == Looper.getMainLooper()));

        // grid managers
        mSharedPreferences = new SharedPreferencesManagerImpl(context);
        // Depends on mSharedPreferences from the line above, read through the getter, so these two
        // lines must keep their order.
        mFileHelper = new FileStorageHelper(context, getSharedPreferencesManagerInternal());
        mPhoneStateManager = new PhoneStateManager(context);
        mConnectionManager = new ConnectionManager();
        mCallManager = new CallManager(context);
        mSophoManager = new SophoConnectionManager();
        mAlerterManager = new AlerterManager(context);
        mSettingsManager = new SettingsManager();
        mPhoenixSocket = new PhoenixSocket();
        mChatManager = new ChatManager();
        mChatRoomManager = new ChatRoomManager(socketProvider);
        mRosterManager = new RosterManager();
        mPhonebookManager = new PhonebookManager();
        mAvatarManager = new AvatarManager();
        mProfileManager = new ProfileManager();
        mNotificationManager = new NotificationManager();
        mCallLogManager = new CallLogManager();
        mReachManager = new ReachManager();
        mDriveManager = new DriveManager();
        lifecycleStatusManager = new LifecycleStatusManager();
        mErrorManager = new ErrorManager(context);
        // The meetings manager is the only manager that takes an endpoint from configuration at
        // construction.
        mMeetingsManager = new MeetingsManager(configuration.getMeetingsEndpoint());

        // Every manager above must exist before this point, because the build methods read manager
        // listener maps and attach managers as stack listeners. The auth stack is built first and
        // subscribed directly to the phoenix socket. Every later stack subscribes its channel, or
        // for the sopho stack the call manager, through the connection manager.
        buildAuthStack();
        buildSophoStack();
        buildPhonebookStack();
        buildAvatarStack();
        buildRosterStack();
        buildRosterPresenceStack();
        buildProfileChannelStack();
        buildCallHistoryChannelStack();
        buildNotificationChannelStack();
        buildStatusChannelStack();
        buildChatManagementStack();
        buildDriveStackListener();
        buildMeetingsChannelStack();
    }

    /**
     * Gives each listed manager a reference to this Grid. The socket and the connection manager
     * are registered first, before the feature managers. A GeneralSecurityException from any
     * registration aborts construction through the constructor's catch block.
     */
    private void registerControllers() throws GeneralSecurityException {
        mPhoenixSocket.registerGridController(this);
        mConnectionManager.registerGridController(this);

        mCallManager.registerGridController(this);
        mRosterManager.registerGridController(this);

        mPhonebookManager.registerGridController(this);
        mAvatarManager.registerGridController(this);
        mSettingsManager.registerGridController(this);
        mProfileManager.registerGridController(this);
        mNotificationManager.registerGridController(this);
        mCallLogManager.registerGridController(this);
        mReachManager.registerGridController(this);
        mDriveManager.registerGridController(this);
        lifecycleStatusManager.registerGridController(this);
        mChatManager.registerGridController(this);
        mChatRoomManager.registerGridController(this);
        mAlerterManager.registerGridController(this);
        mMeetingsManager.registerGridController(this);
    }

    /**
     * Build the auth {@link ChannelStack}. Contains {@link AuthChannel} and {@link SettingsChannel}
     */
    private void buildAuthStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // The reflective exceptions declared on each build method come from the builder creating
        // channels from their Class objects.
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(AuthChannel.class)
                .channel(SettingsChannel.class);
        // Registers the connection-state provider under the ConnState class key and makes the
        // connection manager a listener of this stack.
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, connStateProvider)
                .addStackListener(mConnectionManager);

        /* Get the registered {@link io.summa.coligo.grid.phoenix.IMessageCallback} from the
        {@link SettingsManager} and register them to the new {@link ChannelStack} */
        Set<Map.Entry<String, IMessageCallback>> settingsChannelCallbacks = mSettingsManager.getListenerMap().entrySet();
        for (Map.Entry<String, IMessageCallback> gridEventListenerEntry : settingsChannelCallbacks) {
            Log.v(tag, "Listener from SettingsManager, add: " + gridEventListenerEntry.getKey());
            builder.addMessageCallback(SettingsChannel.class, new Pair<>((gridEventListenerEntry.getKey()), gridEventListenerEntry.getValue()));
        }

        // Assigning channelStack here is what makes getAuthChannelInternal on the next line work.
        channelStack = builder.build();
        // Unlike the other stacks, the auth channel is subscribed on the phoenix socket itself
        // rather than through the connection manager.
        mPhoenixSocket.subscribeInternal(getAuthChannelInternal());
    }

    /**
     * Build a stack composed by the {@link SophoChannel}, {@link MappingChannel} and {@link AlerterChannel}
     */
    private void buildSophoStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // This stack groups three channels, so the sopho, mapping and alerter getters all read
        // sophoChannelStack.
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(SophoChannel.class)
                .channel(MappingChannel.class)
                .channel(AlerterChannel.class);
        // The same ConnState provider is registered twice so that both the sopho manager and the
        // alerter manager end up as listeners of this one stack.
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, connStateProvider)
                .addStackListener(mSophoManager);
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, connStateProvider)
                .addStackListener(mAlerterManager);

        /* Get the registered {@link io.summa.coligo.grid.phoenix.IMessageCallback} from the
        {@link CallManager} and register them to the new {@link ChannelStack} */
        Set<Map.Entry<String, IMessageCallback>> callManagerCallbacks = mCallManager.getListenerMap().entrySet();
        // Call manager callbacks go to SophoChannel and alerter callbacks to AlerterChannel;
        // MappingChannel receives no callbacks.
        for (Map.Entry<String, IMessageCallback> gridEventListenerEntry : callManagerCallbacks) {
            Log.v(tag, "Listeners from CallManager, add: " + gridEventListenerEntry.getKey());
            builder.addMessageCallback(SophoChannel.class, new Pair<>((gridEventListenerEntry.getKey()), gridEventListenerEntry.getValue()));
        }

        Set<Map.Entry<String, IMessageCallback>> gridEventListeners = mAlerterManager.getListenerMap().entrySet();
        for (Map.Entry<String, IMessageCallback> eventListener : gridEventListeners) {
            Log.v(tag, "Listeners from AlerterManager, add: " + eventListener.getKey());
            builder.addMessageCallback(AlerterChannel.class, new Pair<>((eventListener.getKey()), eventListener.getValue()));
        }

        sophoChannelStack = builder.build();
        // Here the call manager, not a channel, is subscribed to the connection manager.
        mConnectionManager.subscribeInternal(getCallManagerInternal());
    }

    /**
     * Build the phonebook ChannelStack. Contains {@link PhonebookChannel}
     */
    private void buildPhonebookStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(PhonebookChannel.class);

        // we add the phonebook listeners
        Set<Map.Entry<String, IMessageCallback>> phonebookListeners = mPhonebookManager.getListenerMap().entrySet();
        // The phonebook stack gets message callbacks but no dependency provider and no stack
        // listener.
        for (Map.Entry<String, IMessageCallback> eventListener : phonebookListeners) {
            Log.v(tag, "Listeners from CallManager, add: " + eventListener.getKey());
            builder.addMessageCallback(PhonebookChannel.class, new Pair<>((eventListener.getKey()), eventListener.getValue()));
        }

        phonebookChannelStack = builder.build();

        // subscribe to actual channel
        mConnectionManager.subscribeInternal(getPhonebookChannelInternal());
    }

    /**
     * Build {@link #avatarChannelStack}, containing the channel: {@link AvatarChannel}.
     */
    private void buildAvatarStack()
            throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(AvatarChannel.class);

        // The listener attached to the avatar stack is mRosterManager; the avatar manager gets no
        // stack-level hook here.
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, connStateProvider)
                .addStackListener(mRosterManager);
        avatarChannelStack = builder.build();
        mConnectionManager.subscribeInternal(getAvatarChannelInternal());
    }

    /**
     * Build the roster ChannelStack. Contains {@link RosterChannel}
     */
    private void buildRosterStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(RosterChannel.class);

        // we add the roster listener
        Set<Map.Entry<String, IMessageCallback>> rosterListeners = mRosterManager.getListenerMap().entrySet();
        for (Map.Entry<String, IMessageCallback> eventListener : rosterListeners) {
            Log.v(tag, "Listeners from RosterManager, add: " + eventListener.getKey());
            builder.addMessageCallback(RosterChannel.class, new Pair<>((eventListener.getKey()), eventListener.getValue()));
        }

        rosterChannelStack = builder.build();

        // subscribe to actual channel
        mConnectionManager.subscribeInternal(getRosterChannelInternal());
    }

    /**
     * Build the rosterPresence ChannelStack. Contains {@link RosterPresenceChannel}
     */
    private void buildRosterPresenceStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(RosterPresenceChannel.class);
        // The roster presence stack has neither callbacks nor a listener; only its channel is
        // subscribed.
        rosterPresenceChannelStack = builder.build();

        // subscribe to actual channel
        mConnectionManager.subscribeInternal(getRosterPresenceChannelInternal());
    }

    /**
     * Build the profile ChannelStack. Contains {@link ProfileChannel}
     */
    private void buildProfileChannelStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(ProfileChannel.class);
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, connStateProvider)
                .addStackListener(mProfileManager);

        profileChannelStack = builder.build();
        mConnectionManager.subscribeInternal(getProfileChannelInternal());
    }

    /**
     * Call history stack: the call log manager's listener-map entries are attached to
     * CallHistoryChannel, with no dependency provider or stack listener.
     */
    private void buildCallHistoryChannelStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(CallHistoryChannel.class);

        // we add the call log listeners
        Set<Map.Entry<String, IMessageCallback>> callLogListeners = mCallLogManager.getListenerMap().entrySet();
        for (Map.Entry<String, IMessageCallback> eventListener : callLogListeners) {
            Log.v(tag, "Listeners from CallLogManager, add: " + eventListener.getKey());
            builder.addMessageCallback(CallHistoryChannel.class, new Pair<>((eventListener.getKey()), eventListener.getValue()));
        }

        callLogChannelStack = builder.build();

        // subscribe to actual channel
        mConnectionManager.subscribeInternal(getCallLogChannelInternal());
    }

    /**
     * Notification stack: no message callbacks, only the ConnState provider with the notification
     * manager as listener.
     */
    private void buildNotificationChannelStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(NotificationChannel.class);
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, connStateProvider)
                .addStackListener(mNotificationManager);

        notificationChannelStack = builder.build();
        mConnectionManager.subscribeInternal(getNotificationChannelInternal());
    }

    /**
     * Build the status ChannelStack. Contains {@link ReachChannel}
     */
    private void buildStatusChannelStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // The status stack carries ReachChannel and is stored in statusChannelStack. The reach
        // manager supplies both its callbacks and the stack listener.
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(ReachChannel.class);
        Set<Map.Entry<String, IMessageCallback>> reachListeners = mReachManager.getListenerMap().entrySet();
        for (Map.Entry<String, IMessageCallback> eventListener : reachListeners) {
            Log.v(tag, "Listeners from RosterManager, add: " + eventListener.getKey());
            builder.addMessageCallback(ReachChannel.class, new Pair<>((eventListener.getKey()), eventListener.getValue()));
        }
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, connStateProvider)
                .addStackListener(mReachManager);

        statusChannelStack = builder.build();
        mConnectionManager.subscribeInternal(getReachChannelInternal());
    }

    /**
     * Build the chatManagement ChannelStack. Contains {@link ChatManagementChannel}
     */
    private void buildChatManagementStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // Chat management stack: the chat manager provides the callbacks for ChatManagementChannel
        // and is also the stack listener.
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(ChatManagementChannel.class);
        Set<Map.Entry<String, IMessageCallback>> chatListeners = mChatManager.getListenerMap().entrySet();
        for (Map.Entry<String, IMessageCallback> eventListener : chatListeners) {
            Log.v(tag, "Listeners from ChatManager, add: " + eventListener.getKey());
            builder.addMessageCallback(ChatManagementChannel.class, new Pair<>((eventListener.getKey()), eventListener.getValue()));
        }
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, connStateProvider)
                .addStackListener(mChatManager);

        chatManagementChannelStack = builder.build();
        mConnectionManager.subscribeInternal(getChatManagementChannelInternal());
    }


    /**
     * Drive stack: the drive manager provides the callbacks for DriveChannel and listens on the
     * stack.
     */
    private void buildDriveStackListener() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(DriveChannel.class);
        Set<Map.Entry<String, IMessageCallback>> driveListeners = mDriveManager.getListenerMap().entrySet();
        for (Map.Entry<String, IMessageCallback> eventListener : driveListeners) {
            Log.v(tag, "Listeners from RosterManager, add: " + eventListener.getKey());
            builder.addMessageCallback(DriveChannel.class, new Pair<>((eventListener.getKey()), eventListener.getValue()));
        }
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, connStateProvider)
                .addStackListener(mDriveManager);

        driveChannelStack = builder.build();
        mConnectionManager.subscribeInternal(getDriveChannelInternal());
    }

    /**
     * Meetings stack: the meetings manager listens on the stack but adds no message callbacks.
     */
    private void buildMeetingsChannelStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder()
                .socketProvider(socketProvider)
                .channel(MeetingsChannel.class);

        builder.registerDependencyProvider(ConnectionManager.ConnState.class, connStateProvider)
                .addStackListener(mMeetingsManager);

        meetingsChannelStack = builder.build();
        mConnectionManager.subscribeInternal(getMeetingsChannelInternal());
    }

    @Override
    protected GridChannel getLastChannelInternal() {
        // Taken from the auth stack, the only stack the base class reaches through this hook.
        return channelStack.getLast();
    }

    /**
     * Get the {@link ConnectionManager}.
     * @return {@link ConnectionManager} instance
     */
    @Override
    public IConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    /**
     * Get the {@link CallManager}.
     * @return {@link CallManager} instance
     */
    @Override
    public ICallManager getCallManager() {
        return mCallManager;
    }

    /**
     * Get the {@link AvatarManager}.
     * @return {@link AvatarManager} instance
     */
    @Override
    public IAvatarManager getAvatarManager() {
        return mAvatarManager;
    }

    /**
     * Get the {@link RosterManager}.
     * @return {@link IRosterManager} instance
     */
    @Override
    public IRosterManager getRosterManager() {
        return mRosterManager;
    }

    /**
     * Get the {@link PhonebookManager}.
     * @return {@link IPhonebookManager} instance
     */
    @Override
    public IPhonebookManager getPhonebookManager() {
        return mPhonebookManager;
    }

    /**
     * Get the {@link SettingsManager}.
     * @return {@link SettingsManager} instance
     */
    @Override
    public ISettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    /**
     * Get the {@link ChatManager}.
     * @return {@link ChatManager} instance
     */
    @Override
    public IChatManager getChatManager() {
        return mChatManager;
    }

    /**
     * Get the {@link ChatRoomManager}.
     * @return {@link ChatRoomManager} instance
     */
    @Override
    public IChatRoomManager getChatRoomManager() {
        return mChatRoomManager;
    }

    @Override
    public ISophoConnectionManager getSophoManager() {
        return mSophoManager;
    }

    @Override
    public ICallLogManager getCallLogManager() {
        return mCallLogManager;
    }

    @Override
    public IMeetingsManager getMeetingsManager() {
        return mMeetingsManager;
    }

    /**
     * Package-private; getMetrics uses it for the URL entry.
     */
    Endpoint getMainEndpoint() {
        return configuration.getMainEndpoint();
    }

    @Override
    protected PhoenixSocket getPhoenixSocketInternal() {
        return mPhoenixSocket;
    }

    @Override
    protected ConnectionManager getConnectionManagerInternal() {
        return mConnectionManager;
    }


    @Override
    protected SettingsManager getSettingsManagerInternal() {
        return mSettingsManager;
    }

    @Override
    protected CallManager getCallManagerInternal() {
        return mCallManager;
    }

    @Override
    protected AlerterManager getAlerterManagerInternal() {
        return mAlerterManager;
    }

    @Override
    protected PhoneStateManager getPhoneStateManagerInternal() {
        return mPhoneStateManager;
    }

    @Override
    protected SettingsChannel getSettingsChannelInternal() {
        // Each channel getter looks the channel up by its class in the stack that built it and
        // casts to that same class.
        return (SettingsChannel) channelStack.getChannel(SettingsChannel.class);
    }

    @Override
    protected SophoChannel getSophoChannelInternal() {
        // The sopho, mapping and alerter getters all read the same three-channel sopho stack.
        return (SophoChannel) sophoChannelStack.getChannel(SophoChannel.class);
    }

    @Override
    protected MappingChannel getMappingChannelInternal() {
        return (MappingChannel) sophoChannelStack.getChannel(MappingChannel.class);
    }

    @Override
    protected AlerterChannel getAlerterChannelInternal() {
        return (AlerterChannel) sophoChannelStack.getChannel(AlerterChannel.class);
    }

    @Override
    protected RosterPresenceChannel getRosterPresenceChannelInternal() {
        return (RosterPresenceChannel) rosterPresenceChannelStack.getChannel(RosterPresenceChannel.class);
    }

    @Override
    protected AvatarChannel getAvatarChannelInternal() {
        return (AvatarChannel) avatarChannelStack.getChannel(AvatarChannel.class);
    }

    @Override
    protected RosterChannel getRosterChannelInternal() {
        RosterChannel channel = (RosterChannel) rosterChannelStack.getChannel(RosterChannel.class);
        // Verbose log of the lookup before the roster channel is returned.
        Log.v(tag, String.format("We are about to channel [ GET ]: [ stack: %s ][ channel: %s ]", channelStack, channel));
        return channel;
    }

    @Override
    protected PhonebookChannel getPhonebookChannelInternal() {
        return (PhonebookChannel) phonebookChannelStack.getChannel(PhonebookChannel.class);
    }

    @Override
    protected RosterManager getRosterManagerInternal() {
        return mRosterManager;
    }

    @Override
    protected PhonebookManager getPhonebookManagerInternal() {
        return mPhonebookManager;
    }

    @Override
    protected SharedPreferencesManagerImpl getSharedPreferencesManagerInternal() {
        return mSharedPreferences;
    }

    @Override
    protected CallLogManager getCallLogManagerInternal() {
        return mCallLogManager;
    }

    @Override
    protected ChatManager getChatManagerInternal() {
        return mChatManager;
    }

    @Override
    protected CallHistoryChannel getCallLogChannelInternal() {
        return (CallHistoryChannel) callLogChannelStack.getChannel(CallHistoryChannel.class);
    }

    @Override
    protected AuthChannel getAuthChannelInternal() {
        return (AuthChannel) channelStack.getChannel(AuthChannel.class);
    }

    @Override
    protected ChatManagementChannel getChatManagementChannelInternal() {
        return (ChatManagementChannel) chatManagementChannelStack.getChannel(ChatManagementChannel.class);
    }

    @Override
    protected ProfileChannel getProfileChannelInternal() {
        return (ProfileChannel) profileChannelStack.getChannel(ProfileChannel.class);
    }

    @Override
    public ProfileManager getProfileManager() {
        return mProfileManager;
    }

    @Override
    protected NotificationChannel getNotificationChannelInternal() {
        return (NotificationChannel) notificationChannelStack.getChannel(NotificationChannel.class);
    }

    @Override
    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    @Override
    protected SophoConnectionManager getSophoManagerInternal() {
        return mSophoManager;
    }

    /**
     * Public despite the Internal suffix, unlike the protected channel getters.
     */
    @Override
    public LifecycleStatusManager getLifecycleStatusManagerInternal() {
        return lifecycleStatusManager;
    }

    @Override
    protected ReachChannel getReachChannelInternal() {
        return (ReachChannel) statusChannelStack.getChannel(ReachChannel.class);
    }

    @Override
    protected DriveChannel getDriveChannelInternal() {
        return (DriveChannel) driveChannelStack.getChannel(DriveChannel.class);
    }

    @Override
    protected MeetingsChannel getMeetingsChannelInternal() {
        return (MeetingsChannel) meetingsChannelStack.getChannel(MeetingsChannel.class);
    }

    @Override
    public FileStorageHelper getFileStorageHelperInternal() {
        return mFileHelper;
    }

    @Override
    public ReachManager getReachManager() {
        return mReachManager;
    }

    @Override
    public DriveManager getDriveManager() {
        return mDriveManager;
    }

    @Override
    public ErrorManager getErrorManager() {
        return mErrorManager;
    }

    @Override
    public void onContextCreate(Context context) {
        // Only logs; nothing is created or reconnected here.
        Log.i(tag, "On context create.");
    }

    @Override
    public void onContextDestroy() {
        Log.i(tag, "On context destroy.");
        // The auth channel is unsubscribed before the socket is disconnected, undoing the
        // subscription made in buildAuthStack.
        mPhoenixSocket.unsubscribeInternal(getAuthChannelInternal());

        if (mPhoenixSocket != null)
            mPhoenixSocket.disconnect();
    }

    /**
     * Reads the PREF_USER_LOGGED_IN flag with a default of false. A GeneralSecurityException from
     * the preferences store is logged and also reported as false, so any failure reads as logged
     * out.
     */
    public boolean isUserLoggedIn() {
        try {
            return getSharedPreferencesManagerInternal()
                    .getBooleanSharedPreference(SharedPreferencesManagerImpl.PREF_USER_LOGGED_IN, false);
        } catch (GeneralSecurityException e) {
            Log.e(tag, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns true only when a socket exists, its heartBeat call returns a socket, and that socket
     * reports connected. For example, a null socket from the PhoenixSocket gives false without any
     * heartbeat being sent.
     */
    boolean heartBeat() {
        boolean heartBeatResult = false;

        Socket socket = mPhoenixSocket.getSocket();

        if (socket != null) {
            // The returned socket replaces the local reference. A null return counts as a failed
            // heartbeat instead of throwing.
            socket = socket.heartBeat();

            heartBeatResult = socket != null && socket.isConnected();
        } else {
            Log.w(tag, "Heartbeat: socket is null.");
        }

        return heartBeatResult;
    }

    /**
     * Builds a LinkedHashMap of readable label-to-value strings, so entries come out in the order
     * they are put below.
     */
    public Map<String, String> getMetrics() {
        Map<String, String> metrics = new LinkedHashMap<>();
        // May be null when no authentication model is active; the Username entry handles that
        // case.
        AuthModel model = AuthModelProvider.INSTANCE.getActiveModel();

        String androidVersion, apiVersion, device, model0, manufacturer, brand, product, metricsHost, isNetworkConnected, isSocketConnected, channels, numberOfActiveCalls, numberOfInactiveCalls, canReceiveCall, gsmActive;

        androidVersion = Build.VERSION.RELEASE;
        apiVersion = String.valueOf(Build.VERSION.SDK_INT);
        device = Build.DEVICE;
        model0 = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        brand = Build.BRAND;
        product = Build.PRODUCT;
        metricsHost = getMainEndpoint().getUrl();
        isNetworkConnected = String.valueOf(ConnectivityInfo.INSTANCE.isNetworkConnected());
        isSocketConnected = String.valueOf(mConnectionManager.isConnected());

        StringBuilder channelsBuilder = new StringBuilder();

        // The channel list is built only when both the PhoenixSocket and its Socket exist;
        // otherwise a fixed message stands in.
        if (this.mPhoenixSocket != null && mPhoenixSocket.getSocket() != null) {

            Map<String, Boolean> channelsMap = this.mPhoenixSocket.getSocket().getChannels();
            int counter = 0;
            // The counter suppresses the comma after the last entry. For a map holding a:true and
            // b:false, the result is "(a : true),(b : false)": after the second entry counter
            // equals the size 2, so no comma is added.
            for (Map.Entry<String, Boolean> stringBooleanEntry : channelsMap.entrySet()) {
                counter += 1;
                channelsBuilder.append(String.format("(%s : %s)", stringBooleanEntry.getKey(), stringBooleanEntry.getValue()));
                if (counter != channelsMap.size())
                    channelsBuilder.append(",");
            }
        } else {
            channelsBuilder.append("Socket not instantiated.");
        }

        // Each call metric falls back to a fixed message when mCallManager is null. Otherwise it
        // stringifies the size or boolean, e.g. two active calls give "2".
        numberOfActiveCalls = mCallManager == null ? "CallManager not instantiated." : String.valueOf(mCallManager.getActiveCalls().size());
        numberOfInactiveCalls = mCallManager == null ? "CallManager not instantiated." : String.valueOf(mCallManager.getInactiveCalls().size());
        canReceiveCall = mCallManager == null ? "CallManager not instantiated." : String.valueOf(mCallManager.canReceiveCall());
        gsmActive = mCallManager == null ? "CallManager not instantiated." : String.valueOf(mCallManager.isGsmCallActive());

        // Linked Hashmap to keep keys and values in original position and for readability
        try {
            // getUsername can throw GeneralSecurityException. In that case the same fallback text
            // as for a missing model is stored, so the Username key is always present.
            metrics.put("Username", model == null ? "No active authentication model." : model.getUsername());
        } catch (GeneralSecurityException e) {
            Log.e(tag, e.getMessage(), e);
            metrics.put("Username", "No active authentication model.");
        }
        metrics.put("Android version", androidVersion);
        metrics.put("API version", apiVersion);
        metrics.put("Device", device);
        metrics.put("Model", model0);
        metrics.put("Manufacturer", manufacturer);
        metrics.put("Brand", brand);
        metrics.put("Product", product);
        // "debug" in debug builds, "release" otherwise.
        metrics.put("Build type", BuildConfigGridExtensions.isDebug() ? "debug" : "release");
        metrics.put("URL", metricsHost);
        metrics.put("Is network connected", isNetworkConnected);
        metrics.put("Is socket connected", isSocketConnected);
        // An empty builder only happens when the socket exists but has no channels, because the
        // no-socket branch always writes its own message.
        metrics.put("List of channels", channelsBuilder.toString().isEmpty() ? "No active channels." : channelsBuilder.toString());
        metrics.put("Number of active calls", numberOfActiveCalls);
        metrics.put("Number of inactive calls", numberOfInactiveCalls);
        metrics.put("Can receive call", canReceiveCall);
        metrics.put("Is gsm active", gsmActive);

        return metrics;
    }

    /**
     * Returns the Context given at construction; onContextCreate does not replace it.
     */
    public Context getContext() {
        return context;
    }


}
