/*
 * Defines what a call manager offers to the UI layer. It covers listener registration, switches
 * for outgoing and incoming calling, and lookup of active and inactive calls by id. It also covers
 * placing, consulting, transferring and conferencing calls, per-call hold, mute and speaker
 * controls, DTMF tones and moving a call to an alerter device.
 */
package io.summa.coligo.grid.call;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.alerter.AlerterDevice;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICallManager {

    void subscribe(CallListener subscriber);
    void unsubscribe(CallListener subscriber);
    /**
     * Never null; being a Set, a listener subscribed twice is held once.
     */
    @NonNull
    Set<CallListener> getSubscribers();

    boolean callsEnabled();
    /**
     * Both enable switches declare GeneralSecurityException, so callers must handle it when
     * turning calls on or off.
     */
    void enableIncomingCalls(boolean enable) throws GeneralSecurityException;
    boolean incomingCallsEnabled();
    void enableCalls(boolean enable) throws GeneralSecurityException;

    @NonNull
    List<Call> getActiveCalls();

    @NonNull
    List<Call> getInactiveCalls();

    @Nullable
    Call getCall(String callId);

    boolean call(@NonNull String number);

    boolean callConsult(@NonNull String number);

    /**
     * Accepts a null id, so the check can be made before any call is selected.
     */
    boolean ableToTransferAttended(@Nullable String callId);

    void transferCallAttended(@NonNull String firstCallId, @NonNull String secondCallId);

    void transferCallBlind(@NonNull String callId, @NonNull String number);

    boolean callConference();

    void answerCall(Call call);
    void rejectCall(Call call);
    void endCall(Call call);

    void holdCall(Call call);
    void unholdCall(Call call);

    boolean toggleMute(@NonNull String callId);

    boolean toggleSpeaker(@NonNull String callId);

    void activeCallToggle();

    void playDtmfSound(String sign);

    boolean isWithSoftphone();
    boolean isBluetoothHeadsetAvailable();
    /**
     * Reports the outcome through the Callback rather than a return value; the devices come from
     * getDevicesList, keyed by string.
     */
    void switchCallToDevice(AlerterDevice device, Callback callback);
    Map<String, AlerterDevice> getDevicesList();

}
