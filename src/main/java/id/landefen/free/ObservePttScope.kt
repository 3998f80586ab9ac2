/*
 * Starts all the observers that keep MainActivity in step with the push-to-talk state, each in its
 * own coroutine in the given scope. Each gets a separate launch, so a long-running or never-ending
 * observer cannot hold up those launched after it, and they run side by side. Cancelling the scope
 * cancels them all, so the caller's scope sets their lifetime. Calling this again while an earlier
 * scope is still alive starts a second copy of every observer.
 */
package id.landefen.free

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun observePttScope(activity: MainActivity, scope: CoroutineScope) {
    // Nothing here waits for one observer before launching the next, so no observer may rely on
    // another having already run or seen a value.
    scope.launch {
        activity.observeMembers()
    }
    scope.launch {
        activity.observeMuted()
    }
    scope.launch {
        activity.observeActiveSpeaker()
    }
    scope.launch {
        activity.observeTransmitActive()
    }
    scope.launch {
        activity.observeSelfSilenced()
    }
    scope.launch {
        activity.observePokes()
    }
    scope.launch {
        activity.observeDmUnreadTotal()
    }
    // From here the observers are class instances built with the activity and invoked once as
    // functions.
    scope.launch {
        TalkTimerObserver(activity)()
    }
    scope.launch {
        ProfileChangedObserver(activity)()
    }
    scope.launch {
        LatencyObserver(activity)()
    }
    scope.launch {
        ToastObserver(activity)()
    }
    scope.launch {
        ReactionToastObserver(activity)()
    }
    scope.launch {
        AuthExpiredObserver(activity)()
    }
    scope.launch {
        ChannelKeyRequestObserver(activity)()
    }
    scope.launch {
        ForceCloseObserver(activity)()
    }
    scope.launch {
        PrivateInviteObserver(activity)()
    }
    scope.launch {
        UpdateRequiredObserver(activity)()
    }
    scope.launch {
        PttStateObserver(activity)()
    }
    // These remaining observers are top-level functions taking the activity as an argument rather
    // than as receiver.
    scope.launch {
        observePttPrivateMembers(activity)
    }
    scope.launch {
        observePttServiceStartErrors(activity)
    }
    scope.launch {
        observePttConnState(activity)
    }
    scope.launch {
        observePttChannel(activity)
    }
    scope.launch {
        observePttChannelTitle(activity)
    }
    scope.launch {
        observePttChannelDescription(activity)
    }
    scope.launch {
        observePttUserCode(activity)
    }
    scope.launch {
        observePttAudioLevel(activity)
    }
    scope.launch {
        observePttScanning(activity)
    }
    scope.launch {
        observePttBarge(activity)
    }
    scope.launch {
        observePttDeviceRole(activity)
    }
    scope.launch {
        observePttTransportStatus(activity)
    }
    scope.launch {
        observePttTalkAllowance(activity)
    }
    scope.launch {
        observePttChannelBusy(activity)
    }
    scope.launch {
        observePttTransmitStop(activity)
    }
    scope.launch {
        observePttChannelTalkLimit(activity)
    }
}
