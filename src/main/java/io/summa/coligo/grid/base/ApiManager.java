/*
 * Declares, with no bodies, the getters a concrete subclass must supply for the SDK's managers,
 * channels, socket and helpers. Protected getters mostly return concrete classes and are visible
 * only to subclasses and this package. Public getters return interface types such as ICallManager.
 * The class holds no fields, so all state and any creation order live in the subclass.
 */
package io.summa.coligo.grid.base;

import io.summa.coligo.grid.AlerterManager;
import io.summa.coligo.grid.CallLogManager;
import io.summa.coligo.grid.CallManager;
import io.summa.coligo.grid.ChatManager;
import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.DriveManager;
import io.summa.coligo.grid.ErrorManager;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.LifecycleStatusManager;
import io.summa.coligo.grid.NotificationManager;
import io.summa.coligo.grid.PhoenixSocket;
import io.summa.coligo.grid.PhoneStateManager;
import io.summa.coligo.grid.PhonebookManager;
import io.summa.coligo.grid.ProfileManager;
import io.summa.coligo.grid.ReachManager;
import io.summa.coligo.grid.RosterManager;
import io.summa.coligo.grid.SettingsManager;
import io.summa.coligo.grid.SophoConnectionManager;
import io.summa.coligo.grid.avatar.IAvatarManager;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.callhistory.ICallLogManager;
import io.summa.coligo.grid.channel.GridChannel;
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
import io.summa.coligo.grid.helper.FileStorageHelper;
import io.summa.coligo.grid.helper.SharedPreferencesManagerImpl;
import io.summa.coligo.grid.meetings.IMeetingsManager;
import io.summa.coligo.grid.phonebook.IPhonebookManager;
import io.summa.coligo.grid.roster.IRosterManager;
import io.summa.coligo.grid.settings.ISettingsManager;
import io.summa.coligo.grid.sopho.ISophoConnectionManager;

public abstract class ApiManager {
    /**
     * The shared preference and file storage helpers are reached here only through these two
     * protected getters.
     */
    protected abstract SharedPreferencesManagerImpl getSharedPreferencesManagerInternal();

    protected abstract FileStorageHelper getFileStorageHelperInternal();

    protected abstract SettingsManager getSettingsManagerInternal();

    protected abstract AlerterManager getAlerterManagerInternal();

    protected abstract CallLogManager getCallLogManagerInternal();

    protected abstract PhoneStateManager getPhoneStateManagerInternal();

    protected abstract ConnectionManager getConnectionManagerInternal();

    protected abstract ChatManager getChatManagerInternal();

    protected abstract SophoConnectionManager getSophoManagerInternal();

    protected abstract RosterManager getRosterManagerInternal();

    /**
     * This getter is protected like the Internal getters even though its name lacks that suffix,
     * and the same holds for the profile, drive, reach and error managers below.
     */
    protected abstract NotificationManager getNotificationManager();

    /**
     * Returns the concrete call manager; getCallManager below offers calls through ICallManager,
     * and the subclass decides whether both return one object.
     */
    protected abstract CallManager getCallManagerInternal();

    public abstract ICallManager getCallManager();

    protected abstract ProfileManager getProfileManager();

    protected abstract DriveManager getDriveManager();

    protected abstract ReachManager getReachManager();

    protected abstract ErrorManager getErrorManager();

    protected abstract PhonebookManager getPhonebookManagerInternal();

    /**
     * Phonebook, call log, Sopho, roster, connection, chat and settings each have a protected
     * concrete getter and a public interface getter.
     */
    public abstract IPhonebookManager getPhonebookManager();

    public abstract ICallLogManager getCallLogManager();

    public abstract ISophoConnectionManager getSophoManager();

    public abstract IRosterManager getRosterManager();

    public abstract IConnectionManager getConnectionManager();

    public abstract IChatManager getChatManager();

    /**
     * Chat rooms have only a public interface getter and no concrete counterpart here.
     */
    public abstract IChatRoomManager getChatRoomManager();

    public abstract ISettingsManager getSettingsManager();

    /**
     * The channel getters are all protected and, except getLastChannelInternal, typed by their
     * concrete channel class.
     */
    protected abstract AuthChannel getAuthChannelInternal();

    protected abstract RosterChannel getRosterChannelInternal();

    protected abstract AlerterChannel getAlerterChannelInternal();

    protected abstract PhonebookChannel getPhonebookChannelInternal();

    protected abstract SophoChannel getSophoChannelInternal();

    protected abstract CallHistoryChannel getCallLogChannelInternal();

    protected abstract AvatarChannel getAvatarChannelInternal();

    protected abstract ProfileChannel getProfileChannelInternal();

    protected abstract SettingsChannel getSettingsChannelInternal();

    protected abstract RosterPresenceChannel getRosterPresenceChannelInternal();

    protected abstract NotificationChannel getNotificationChannelInternal();

    /**
     * The Phoenix socket sits among the channel getters and is likewise protected.
     */
    protected abstract PhoenixSocket getPhoenixSocketInternal();

    protected abstract ReachChannel getReachChannelInternal();

    protected abstract ChatManagementChannel getChatManagementChannelInternal();

    /**
     * Typed as the base GridChannel rather than a concrete channel.
     */
    protected abstract GridChannel getLastChannelInternal();

    /**
     * Meetings have a public interface getter and a protected channel getter, but no concrete
     * manager getter.
     */
    public abstract IMeetingsManager getMeetingsManager();

    protected abstract MeetingsChannel getMeetingsChannelInternal();

    protected abstract MappingChannel getMappingChannelInternal();

    protected abstract DriveChannel getDriveChannelInternal();

    /**
     * The lifecycle status manager has only this protected concrete getter and no public interface
     * getter.
     */
    protected abstract LifecycleStatusManager getLifecycleStatusManagerInternal();

    /**
     * Avatar features are public only through IAvatarManager, while the avatar channel above stays
     * protected.
     */
    public abstract IAvatarManager getAvatarManager();
}
