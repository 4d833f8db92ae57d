/*
 * Fetches and updates user profiles over the grid's profile channel and reports the results to
 * public observers. getProfile and setProfile push get_profile or set_profile with a mapped
 * payload. The EnvelopeCallback turns a reply into PROFILE_RECEIVED or PROFILE_SET, and an error
 * reply into the matching error event carrying the raw envelope. Channel join and channel error,
 * delivered through ChannelStackListener, become PROFILE_CONNECTED and PROFILE_DISCONNECTED. Error
 * envelopes become GridError objects only at dispatch time, through the grid's error manager.
 */
package io.summa.coligo.grid;

import io.summa.coligo.grid.base.EnvelopeCallback;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.mapper.ProfileMapper;
import io.summa.coligo.grid.model.Profile;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.profile.IProfileManager;
import io.summa.coligo.grid.profile.ProfileUpdateListener;

public class ProfileManager extends GridConnectedManager<ProfileUpdateListener, ProfileManager.ProfileEvent> implements IProfileManager, ChannelStackListener {
    private String TAG = ProfileManager.class.getSimpleName();

    /**
     * Any channel error is reported to public observers as a disconnect; the GridError itself is
     * not passed on.
     */
    @Override
    public void onError(GridError gridError) {
        notifyObservers(ProfileEvent.PROFILE_DISCONNECTED);
    }

    /**
     * Joining the profile channel is reported as connected; the join envelope is not passed on.
     */
    @Override
    public void onJoin(Envelope envelope) {
        notifyObservers(ProfileEvent.PROFILE_CONNECTED);
    }

    /**
     * Events handled by both notify methods. PROFILE_RECEIVED expects a Profile as the first
     * argument, and the two error events expect an Envelope.
     */
    enum ProfileEvent {
        PROFILE_RECEIVED,
        PROFILE_SET,
        PROFILE_RECEIVE_ERROR,
        PROFILE_SET_ERROR,
        PROFILE_CONNECTED,
        PROFILE_DISCONNECTED
    }


    /**
     * For the two error events, prepareGridError runs inside the loop, so each listener gets its
     * own GridError built from the same envelope; with no subscribers, none is built.
     */
    @Override
    protected void notifyObservers(ProfileEvent event, Object... objects) {
        for (ProfileUpdateListener profileUpdateListener : mSubscriberList) {
            switch (event) {
                case PROFILE_RECEIVED:
                    Profile profile = (Profile) objects[0];
                    profileUpdateListener.onProfileReceived(profile);
                    break;
                case PROFILE_SET:
                    profileUpdateListener.onProfileSet();
                    break;
                case PROFILE_RECEIVE_ERROR:
                    Envelope envelopeReceive = (Envelope) objects[0];
                    GridError gridError = grid.getErrorManager().prepareGridError(envelopeReceive);
                    profileUpdateListener.onProfileReceiveError(gridError);
                    break;
                case PROFILE_SET_ERROR:
                    Envelope envelopeSet = (Envelope) objects[0];
                    GridError gridErrorSet = grid.getErrorManager().prepareGridError(envelopeSet);
                    profileUpdateListener.onProfileSetError(gridErrorSet);
                    break;
                case PROFILE_CONNECTED:
                    profileUpdateListener.onProfileConnected();
                    break;
                case PROFILE_DISCONNECTED:
                    profileUpdateListener.onProfileDisconnected();
                    break;
            }
        }
    }

    /**
     * Same mapping as notifyObservers, applied to the internal subscriber list; the profile
     * operations in this class dispatch only to public observers.
     */
    @Override
    protected void notifyInternalObservers(ProfileEvent event, Object... objects) {
        for (ProfileUpdateListener profileUpdateListener : mSubscriberInternalList) {
            switch (event) {
                case PROFILE_RECEIVED:
                    Profile profile = (Profile) objects[0];
                    profileUpdateListener.onProfileReceived(profile);
                    break;
                case PROFILE_SET:
                    profileUpdateListener.onProfileSet();
                    break;
                case PROFILE_RECEIVE_ERROR:
                    Envelope envelopeReceive = (Envelope) objects[0];
                    GridError gridError = grid.getErrorManager().prepareGridError(envelopeReceive);
                    profileUpdateListener.onProfileReceiveError(gridError);
                    break;
                case PROFILE_SET_ERROR:
                    Envelope envelopeSet = (Envelope) objects[0];
                    GridError gridErrorSet = grid.getErrorManager().prepareGridError(envelopeSet);
                    profileUpdateListener.onProfileSetError(gridErrorSet);
                    break;
                case PROFILE_CONNECTED:
                    profileUpdateListener.onProfileConnected();
                    break;
                case PROFILE_DISCONNECTED:
                    profileUpdateListener.onProfileDisconnected();
                    break;
            }
        }
    }

    /**
     * A null uid sends an empty payload instead of one carrying a UID; getProfile() takes this
     * path. The result arrives later through the callback, as PROFILE_RECEIVED with the mapped
     * Profile or as PROFILE_RECEIVE_ERROR with the envelope.
     */
    @Override
    public void getProfile(String uid) {
        grid.getProfileChannelInternal().push("get_profile",
                uid == null ? ProfileMapper.mapEmptyNode() : ProfileMapper.mapProfileWithUID(uid),
                new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                // The base EnvelopeCallback handling runs first, then the reply payload is mapped
                // to a Profile.
                super.onSuccess(envelope);
                Profile profile = ProfileMapper.mapProfile(envelope.getPayload());
                notifyObservers(ProfileEvent.PROFILE_RECEIVED, profile);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
                notifyObservers(ProfileEvent.PROFILE_RECEIVE_ERROR, envelope);
            }
        });
    }

    @Override
    public void getProfile() {
        getProfile(null);
    }

    /**
     * On success the reply payload is not read, and observers get only PROFILE_SET; on failure the
     * error envelope is passed on and converted to a GridError at dispatch.
     */
    @Override
    public void setProfile(Profile profile) {
        grid.getProfileChannelInternal().push("set_profile", ProfileMapper.mapProfileUpdateNode(profile), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
                notifyObservers(ProfileEvent.PROFILE_SET);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
                notifyObservers(ProfileEvent.PROFILE_SET_ERROR, envelope);
            }
        });
    }

}
