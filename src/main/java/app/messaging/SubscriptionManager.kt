/*
 * Tracks which dialogs have a pending event subscription and turns the first event received for
 * each into a completion broadcast. subscribe records the dialog and posts a SubscriptionRequest
 * on the event bus. onEventReceived later consumes that record and broadcasts an action made of
 * the completed-event key plus the dialog id. The two maps are plain HashMaps shared by all
 * methods, and clearSubscriptions empties only the subscription map.
 */
package app.messaging

import android.os.Bundle
import app.common.BroadcastSender
import app.core.ChatController
import app.events.EventBus
import logging.Logger
import app.requests.SubscriptionRequest

class SubscriptionManager {
    private val subscriptions = HashMap<String, Boolean>()
    private val conversationFlags = HashMap<String, Boolean>()

    fun subscribe(controller: ChatController, brandId: String, conversationId: String, dialogId: String, eventSeq: Int, brandOpening: Boolean) {
        // A sequence of -1 is sent as 0, so passing -1 requests events from the start.
        val eventSeq = if (eventSeq == -1) 0 else eventSeq
        val url = controller.connectionManager.getConnectionUrl(brandId)
        if (url == null) {
            Logger.info(TAG, "The brand (wih ID: $brandId) has no connection URL!")
            return
        }

        // A dialog is requested only while it has no key. onEventReceived sets the value to false
        // but keeps the key, so the same dialog can be requested again only after
        // clearSubscriptions.
        if (!subscriptions.containsKey(dialogId)) {
            Logger.info(TAG, "Adding subscription for dialogId: $dialogId from seq: $eventSeq")
            subscriptions[dialogId] = true
            conversationFlags[dialogId] = brandOpening
            val request = SubscriptionRequest(url, conversationId, dialogId, eventSeq)
            EventBus.getInstance().post(request)
        } else {
            Logger.info(TAG, "Already added subscription for dialogId: $dialogId Subscription already exists!")
        }
    }

    /**
     * Asks for the dialog's events from the sequence on; the first of them completes the query
     * (the broadcast MESSAGE_EVENT_COMPLETED + token, the dialog's id).
     */
    fun queryMessages(controller: ChatController, dialogId: String, brandId: String, token: String, eventSeq: Int, active: Boolean) {
        // Returns without subscribing when the lookup has no data. Otherwise the dialog's
        // conversation id is used, and the token is passed in the dialog id position.
        val dialog = controller.dialogs.queryDialogById(dialogId).data ?: return
        subscribe(controller, brandId, dialog.conversationId, token, eventSeq, active)
    }

    fun clearSubscriptions() {
        subscriptions.clear()
    }

    fun onEventReceived(dialogId: String): Boolean {
        // Unknown dialogs count as not subscribed. A subscribed dialog reports true once: after
        // the broadcast its value becomes false, so a second event returns false and sends
        // nothing.
        val isSubscribed: Boolean = subscriptions[dialogId] ?: false
        if (isSubscribed) {
            Logger.info(TAG, "onReceivedEvent! sending intent notification received for dialogId: $dialogId")
            val bundle = Bundle()
            bundle.putBoolean(taskSuccessKey, true)

            BroadcastSender.sendBroadcastWithExtras(messageEventCompletedKey + dialogId, bundle)
            subscriptions[dialogId] = false
        }

        return isSubscribed
    }

    fun markConversation(conversationId: String): Boolean {
        // Returns the flag stored before this call and then sets it true, so an unknown id yields
        // false the first time and true after that.
        val conversationOpened = conversationFlags[conversationId]
        conversationFlags[conversationId] = true
        return conversationOpened ?: false
    }

    companion object {
        private const val TAG = "SubscriptionManager"

        private var taskSuccessKey = "TASK_SUCCESS"
        private var taskErrorMessageKey = "TASK_ERROR_MESSAGE"
        private var messageEventCompletedKey = "MESSAGE_EVENT_COMPLETED"

        fun getTaskErrorMessageKey(): String {
            return taskErrorMessageKey
        }

        fun getMessageEventCompletedKey(): String {
            return messageEventCompletedKey
        }

        fun getTaskSuccessKey(): String {
            return taskSuccessKey
        }

        /**
         * Uses the same action as onEventReceived, but with the success extra set to false.
         */
        fun notifyConversationEvent(conversationId: String) {
            val bundle = Bundle()
            bundle.putBoolean(getTaskSuccessKey(), false)
            BroadcastSender.sendBroadcastWithExtras(getMessageEventCompletedKey() + conversationId, bundle)
        }
    }
}
