/*
 * Tracks, for one conversation target, the expected time to a reply and the off-hours window. Each
 * value is saved in AppPreferences under the target id and reloaded when the object is built, with
 * -1 meaning "not set". updateTtrValues stores new server values and works out an effective reply
 * time: the manual value, or ttrValue added to the current time or to a future delay. showTtr and
 * updateEffectiveTtr first check auto messages, post-survey dialogs and off hours. They then post
 * a ShowTtrTask on the shared handler, throttled by nextDisplayDelay. The task turns the remaining
 * milliseconds into a TtrTime and broadcasts it.
 */
package app.chat;

import android.os.Bundle;
import android.os.Handler;

import app.common.BroadcastSender;
import app.resources2.ApiClientHolder;
import app.R;
import app.prefs.AppPreferences;
import chat.ChatManager;
import config.ConfigReader;
import logging.Logger;
import model.DialogType;

public class TtrManager {
    private static final String TAG = "TTRManager";
    private static final String PREF_KEY_TTR_VALUE = "TTR_VALUE";
    private static final String PREF_KEY_TILL_WHEN_OFF_HOURS = "TILL_WHEN_OFF_HOURS";
    private static final String PREF_KEY_DELAY_TILL_WHEN = "DELAY_TILL_WHEN";
    private static final String PREF_KEY_EFFECTIVE_TTR = "EFFECTIVE_TTR";
    private static final String PREF_KEY_MANUAL_TTR = "MANUAL_TTR";

    /**
     * Not saved to preferences. It stays 0 until updateTtrValues sets it.
     */
    private long clockDiff;
    /**
     * A positive value means off hours run until this absolute time. -1 means not in off hours.
     */
    private long tillWhenOffHours = -1;
    private long ttrValue = -1;
    private long effectiveTtr = -1;
    private long manualTtr = -1;
    private long delayTillWhen;
    /**
     * Earliest time at which the next display may be scheduled; nextDisplayDelay uses it to space
     * displays out.
     */
    private long nextDisplayTime;

    /**
     * The task most recently posted; cancelPendingTtr removes it from the handler before a new one
     * is posted.
     */
    private ShowTtrTask pendingShowTask;

    /**
     * Becomes true on the first display and is never reset, so only the first display in this
     * object's life waits firstDelayMillis.
     */
    private boolean sessionStarted = false;
    private int firstDelayMillis;
    private int showFrequencyMillis;
    private String targetId;

    /**
     * Takes the values as they were when posted, so later updates do not change a display already
     * scheduled.
     */
    private class ShowTtrTask implements Runnable {

        private final long effectiveTtr;
        private final long clockDiff;
        private final String targetId;

        public ShowTtrTask(long effectiveTtr, long clockDiff, final String targetId) {
            this.effectiveTtr = effectiveTtr;
            this.clockDiff = clockDiff;
            this.targetId = targetId;
        }

        @Override
        public void run() {
            // Null when less than one minute remains; nothing is broadcast then.
            TtrTime ttrTime = buildTtrTime(effectiveTtr, clockDiff);
            if (ttrTime != null) {
                Logger.d(TAG, "TTR Days " + ttrTime.days);
                Logger.d(TAG, "TTR Hours " + ttrTime.hours);
                Logger.d(TAG, "TTR Minutes " + ttrTime.minutes);

                Bundle extras = new Bundle();
                extras.putParcelable("CONVERSATION_TTR_TIME", ttrTime);
                extras.putString("CONVERSATION_TARGET_ID", targetId);
                BroadcastSender.sendBroadcastWithExtras("BROADCAST_UPDATE_CONVERSATION_TTR", extras);
            } else {
                Logger.d(TAG, "Don't show TTR time is less than a minute");
            }
        }
    }

    public TtrManager(final String targetId) {
        this.targetId = targetId;
        AppPreferences pref = AppPreferences.getInstance();

        tillWhenOffHours = pref.getLong(PREF_KEY_TILL_WHEN_OFF_HOURS, targetId, tillWhenOffHours);
        ttrValue = pref.getLong(PREF_KEY_TTR_VALUE, targetId, ttrValue);
        // None of the values is stored yet, so each falls back to -1. clockDiff is not loaded.
        delayTillWhen = pref.getLong(PREF_KEY_DELAY_TILL_WHEN, targetId, -1L);
        effectiveTtr = pref.getLong(PREF_KEY_EFFECTIVE_TTR, targetId, effectiveTtr);
        manualTtr = pref.getLong(PREF_KEY_MANUAL_TTR, targetId, manualTtr);

        Logger.d(TAG, TAG + ": loaded data from preferences." +
                " ttrValue=" + ttrValue +
                ", tillWhenOffHours=" + tillWhenOffHours +
                ", delayTillWhen=" + delayTillWhen +
                ", effectiveTTR=" + effectiveTtr +
                ", manualTTR=" + manualTtr);

        // The config values are in seconds. For example, 5 becomes 5000 ms.
        firstDelayMillis = ConfigReader.getInteger(R.integer.ttrFirstTimeDelaySeconds) * 1000;
        showFrequencyMillis = ConfigReader.getInteger(R.integer.ttrShowFrequencyInSeconds) * 1000;
        Logger.d(TAG, TAG + ": TTR frequency is: " + showFrequencyMillis);

    }

    /**
     * Returns an absolute time in ms. A manual value wins: manualTtr + clockDiff. If ttrValue is
     * unset, it returns -1. Otherwise it returns ttrValue added to a base, as traced on the line
     * that picks the base.
     */
    private long calculateEffectiveTtr() {

        Logger.d(TAG, "calculateEffectiveTTR: TTR updated, set to show TTR");

        long currentTime = System.currentTimeMillis();

        Logger.d(TAG, "calculateEffectiveTTR: currentTime: " + currentTime + ", clockDiff: " + clockDiff);

        if (manualTtr != -1) {
            long manualTtrWithOffest = manualTtr + clockDiff;
            Logger.d(TAG, "calculateEffectiveTTR: manualETTR is on (" + manualTtr + "), return it + clockDiff: " + manualTtrWithOffest);
            return manualTtrWithOffest;
        } else if (ttrValue == -1) {
            Logger.d(TAG, "calculateEffectiveTTR: ttrValue is " + -1);
            return -1;
        }

        // The future check uses the raw delayTillWhen, and clockDiff is added afterwards. Example:
        // now=1,000,000 and delayTillWhen=0 gives base 1,000,000, and ttrValue 300,000 makes
        // 1,300,000. With delayTillWhen=2,000,000 and clockDiff=500, the result is 2,300,500.
        long ttrDisplayDelay = delayTillWhen > 0 && delayTillWhen > currentTime ? delayTillWhen + clockDiff : currentTime;
        Logger.d(TAG, "calculateEffectiveTTR: ttrValue: " + ttrValue + ", delay: " + ttrDisplayDelay + ". Total effectiveTTR: " + (ttrValue + ttrDisplayDelay));
        return ttrDisplayDelay + ttrValue;
    }

    /**
     * Returns the delay in ms, or -1 to skip this display. With first=5000 and freq=60000, a first
     * call at t=0 returns 5000 and sets next=5000. At t=30,000, diff=25,000 is under freq, so it
     * returns -1. At t=70,000, diff=65,000, so it returns 0 and sets next=70,000.
     */
    private long nextDisplayDelay() {
        long delay = 0;
        if (!sessionStarted) {
            Logger.d(TAG, "TTR First message in the session");
            sessionStarted = true;
            delay = firstDelayMillis;
            nextDisplayTime = System.currentTimeMillis() + firstDelayMillis;

        } else {
            long now = System.currentTimeMillis();
            long diff = now - nextDisplayTime;
            if (diff > 0) {
                if (diff < showFrequencyMillis) {
                    return -1;
                } else {
                    nextDisplayTime = now;
                }
            } else {
                delay = -1;
            }
        }
        Logger.d(TAG, "TTR delay " + delay);
        return delay;
    }

    /**
     * Remaining time = effectiveTtr + clockDiff - now. With effectiveTtr=1,300,000, clockDiff=0
     * and now=1,100,000, 200,000 ms remain, which is at least 60,000, so a TtrTime is built.
     */
    private TtrTime buildTtrTime(long effectiveTtr, long clockDiff) {
        long currentTime = System.currentTimeMillis();
        long offset = clockDiff - currentTime;
        effectiveTtr += offset;

        TtrTime ttrTime = null;
        if (effectiveTtr >= 60 * 1000) {
            // We don't want to display < 1min
            ttrTime = new TtrTime(effectiveTtr);
        }

        return ttrTime;
    }

    /**
     * Returns true while delayTillWhen is positive and not yet past. In that case it records the
     * window, saves it, and broadcasts whether the end time changed; the host is told only on
     * entering off hours. When a window has ended, it clears the window, saves -1 and hides the
     * banner.
     */
    private boolean handleOffHours(final String targetId, final long delayTillWhen) {
        final boolean inOffHours;
        long currentTime = System.currentTimeMillis();

        if (delayTillWhen > 0 && delayTillWhen >= currentTime) {
            Logger.d(TAG, "handleOffHours: in off hours, delayTillWhen = " + delayTillWhen + ", mTillWhenOffHours = " + tillWhenOffHours);
            boolean isDelayChanged = tillWhenOffHours != delayTillWhen;
            // Must be read before tillWhenOffHours is overwritten, or entering off hours would
            // look like already being in them.
            boolean wasInOffHours = isInOffHours();
            tillWhenOffHours = delayTillWhen;
            AppPreferences.getInstance().setLong(PREF_KEY_TILL_WHEN_OFF_HOURS, targetId, tillWhenOffHours);

            broadcastOffHours(targetId, tillWhenOffHours, isDelayChanged);

            if (!wasInOffHours) {
                ChatManager.getInstance().getController().hostCallback.onOffHoursChanged(true);
            }
            inOffHours = true;
        } else if (isInOffHours()) {
            Logger.d(TAG, "handleOffHours: not in off hours, delayTillWhen = " + delayTillWhen);
            tillWhenOffHours = -1;
            AppPreferences.getInstance().setLong(PREF_KEY_TILL_WHEN_OFF_HOURS, targetId, tillWhenOffHours);
            hideOffHoursBanner(targetId);

            inOffHours = false;
        } else {
            inOffHours = false;
        }
        return inOffHours;
    }

    private boolean isInOffHours() {
        return tillWhenOffHours > 0;
    }

    private boolean isAutoMessagesEnabled(final String targetId) {
        final boolean enabled = ChatManager.getInstance().getController().accountManager.isAutoMessagesEnabled(targetId);
        if (enabled) {
            Logger.d(TAG, "updateTTR: AutoMessages is enabled on this account (" + targetId + "). Disabling TTR and OfflineHours banner");
        }
        return enabled;
    }

    private void hideOffHoursBanner(String targetId) {
        // A -1 end time in the broadcast tells receivers there is no off-hours window.
        broadcastOffHours(targetId, -1, false);
        ChatManager.getInstance().getController().hostCallback.onOffHoursChanged(false);
    }

    private boolean isPostSurvey() {
        final boolean postSurvey = ChatManager.getInstance().getController().dialogs.getActiveDialog() != null && ChatManager.getInstance().getController().dialogs.getActiveDialog().getDialogType() == DialogType.POST_SURVEY;
        if (postSurvey) {
            Logger.d(TAG, "This is a post survey dialog. Disabling TTR and OfflineHours banner");
        }
        return postSurvey;
    }

    private void cancelPendingTtr() {
        Handler handler = ApiClientHolder.instance.getHandler();
        // When there is no handler, no task is removed.
        if (handler != null) {
            handler.removeCallbacks(pendingShowTask);
        }
    }

    private void broadcastOffHours(final String targetId, final long tillWhenOffHours, final boolean isDelayChanged) {
        Bundle extras = new Bundle();
        extras.putString("CONVERSATION_TARGET_ID", targetId);
        extras.putLong("DELAY_TILL_WHEN", tillWhenOffHours);
        extras.putBoolean("DELAY_TILL_WHEN_CHANGED", isDelayChanged);
        BroadcastSender.sendBroadcastWithExtras("BROADCAST_UPDATE_CONVERSATION_OFF_HOURS", extras);
    }

    /**
     * Update the ttrValue and offset
     *
     * @param targetId      target ID
     * @param ttrValue      ttr value
     * @param manualETTR    Manual ETTR value
     * @param delayTillWhen delay till when time
     * @param clockDiff     offset value of the server
     * @return Recalculated Ettr value
     */
    public long updateTtrValues(final String targetId,
                                final long ttrValue,
                                final long manualETTR,
                                final long delayTillWhen,
                                final long clockDiff) {

        Logger.d(TAG, "calculateEffectiveTTR: "
                + "targetId=" + targetId
                + ", ttrValue=" + ttrValue
                + ", manualTTR=" + manualETTR
                + " ,delayTillWhen=" + delayTillWhen
                + ", clockDiff=" + clockDiff);

        // Returns the cached value when it is positive and the manual value, ttrValue and delay
        // are unchanged. clockDiff is not compared, so a new clockDiff on its own is neither
        // stored nor used.
        if (this.effectiveTtr > 0 &&
                this.manualTtr == manualETTR &&
                this.ttrValue == ttrValue &&
                this.delayTillWhen == delayTillWhen) {
            return this.effectiveTtr;
        }

        // clockDiff is kept only in memory. The new result is returned but not stored in
        // effectiveTtr.
        this.ttrValue = ttrValue;
        this.manualTtr = manualETTR;
        this.delayTillWhen = delayTillWhen;
        this.clockDiff = clockDiff;

        AppPreferences.getInstance().setLong(PREF_KEY_TTR_VALUE, targetId, ttrValue);
        AppPreferences.getInstance().setLong(PREF_KEY_MANUAL_TTR, targetId, manualETTR);
        AppPreferences.getInstance().setLong(PREF_KEY_DELAY_TILL_WHEN, targetId, delayTillWhen);

        return calculateEffectiveTtr();
    }

    /**
     * Does not reset sessionStarted or nextDisplayTime, so later displays stay throttled.
     */
    public void stopTtr() {
        cancelPendingTtr();
        resetEffectiveTtr();
    }

    /**
     * Writes -1 under all five keys but leaves the in-memory fields as they are.
     */
    public void clearStoredTtr() {
        final AppPreferences appPreferences = AppPreferences.getInstance();
        appPreferences.setLong(PREF_KEY_TILL_WHEN_OFF_HOURS, targetId, -1L);
        appPreferences.setLong(PREF_KEY_TTR_VALUE, targetId, -1L);
        appPreferences.setLong(PREF_KEY_DELAY_TILL_WHEN, targetId, -1L);
        appPreferences.setLong(PREF_KEY_EFFECTIVE_TTR, targetId, -1L);
        appPreferences.setLong(PREF_KEY_MANUAL_TTR, targetId, -1L);
    }

    public void resetEffectiveTtr() {
        Logger.d(TAG, "resetEffectiveTTR: reset the effective TTR");
        effectiveTtr = -1;
        AppPreferences.getInstance().setLong(PREF_KEY_EFFECTIVE_TTR, targetId, effectiveTtr);
    }

    /**
     * @param targetId target id of the conversation
     */
    public void showTtr(final String targetId) {
        Logger.d(TAG, "showTTR: start");

        // These checks run before off hours are handled, so while either one holds, the off-hours
        // state and banner are left unchanged.
        if (isAutoMessagesEnabled(targetId)) return;

        if (isPostSurvey()) return;

        if (handleOffHours(targetId, delayTillWhen)) {
            Logger.d(TAG, "showTTR: we're in off hours");
            return;
        } else {
            Logger.d(TAG, "showTTR: showing TTR");
            // A value of 0 or -1 is treated as unset and worked out again. If the result is still
            // 0 or less, nothing is scheduled.
            if (effectiveTtr <= 0) {
                Logger.d(TAG, "showTTR: effectiveTTR is < 0. Recalculate");
                effectiveTtr = calculateEffectiveTtr();
            }
            Logger.d(TAG, "showTTR: effectiveTTR = " + effectiveTtr);

            if (effectiveTtr > 0) {
                long ttrDisplayDelay = nextDisplayDelay();
                Logger.d(TAG, "ttrDisplayDelay " + ttrDisplayDelay);
                // A delay of -1 from nextDisplayDelay means this call does not display.
                if (ttrDisplayDelay >= 0) {
                    cancelPendingTtr();
                    pendingShowTask = new ShowTtrTask(effectiveTtr, clockDiff, targetId);
                    ApiClientHolder.instance.getHandler().postDelayed(pendingShowTask, ttrDisplayDelay);
                }
            }
        }
    }

    public void release() {
        stopTtr();
    }

    /**
     * Re-evaluates the off hours time stored for the conversation.
     *
     * @param targetId target id of the conversation
     */
    public void refreshOffHours(String targetId){
        final AppPreferences appPreferences = AppPreferences.getInstance();
        long delayTillWhen = appPreferences.getLong(PREF_KEY_TILL_WHEN_OFF_HOURS, targetId, -1L);
        handleOffHours(targetId, delayTillWhen);
    }

    /**
     * Update the ETTR Value and Offhours
     *
     * @param targetId       target ID
     * @param ettrValue      Ettr Value
     * @param manualETTR     manual Ettr Value
     * @param delayTillWhen  offhours value
     */
    public void updateEffectiveTtr(final String targetId,
                                   final long ettrValue,
                                   final long manualETTR,
                                   final long delayTillWhen) {

        if (isAutoMessagesEnabled(targetId)) return;

        if (isPostSurvey()) return;

        // The check uses the delayTillWhen field last set by updateTtrValues. A new effective
        // value is taken only when it is positive and different from the current one; it is then
        // saved and scheduled like in showTtr.
        if (handleOffHours(targetId, this.delayTillWhen)) {
            Logger.d(TAG, "showTTR: we're in off hours");
            return;
        } else if (ettrValue > 0 && effectiveTtr != ettrValue) {
            effectiveTtr = ettrValue;
            AppPreferences.getInstance().setLong(PREF_KEY_EFFECTIVE_TTR, targetId, effectiveTtr);
            long ttrDisplayDelay = nextDisplayDelay();
            Logger.d(TAG, "ttrDisplayDelay " + ttrDisplayDelay);
            if (ttrDisplayDelay >= 0) {
                cancelPendingTtr();
                pendingShowTask = new ShowTtrTask(this.effectiveTtr, this.clockDiff, targetId);
                ApiClientHolder.instance.getHandler().postDelayed(pendingShowTask, ttrDisplayDelay);
            }
        }
    }
}
