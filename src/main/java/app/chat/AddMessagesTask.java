/*
 * Turns a batch of incoming dialog events into database commands for the messages table and
 * applies them together. get() walks the events in list order. Content events become message rows
 * through processMessage, which picks an insert, an insert-or-update or a diff-based update, and
 * may attach a file callback or run form side effects. Accept-status events become status updates,
 * written per sequence or folded into one range update per state. All commands go to a single
 * applyBatch call, after which the task can report the changed sequence span to the store's
 * listener and asks the store to send read acknowledgements.
 */
package app.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.EncryptionVersion;
import app.common.IdGenerator;
import batch.CommandBatch;
import batch.InsertCommand;
import batch.InsertOrUpdateCommand;
import batch.UpdateCommand;
import content.FormInvitationContent;
import content.FormSubmissionContent;
import content.MessageContent;
import chat.ChatManager;
import database.DatabaseCommand;
import events.IncomingEvent;
import logging.Logger;
import participant.ContentCategory;
import participant.SenderRoles;
import app.model.MessageEventStatus;

public class AddMessagesTask implements DatabaseCommand.ValueSupplier<Void> {

    /**
     * The store whose table, controller and helpers the task uses; FileInsertCallback also reaches
     * the store through this field to add file rows.
     */
    final MessageStore messageStore;
    /**
     * Raw list of incoming events; get() casts each element to IncomingEvent, and a null list
     * makes get() return before touching the database.
     */
    final ArrayList events;
    final String dialogId;
    /**
     * The consumer's own id: events whose senderId equals it are stored as SENT, and sendReadAcks
     * leaves this originator's messages out of the acknowledgements.
     */
    final String originatorId;
    /**
     * Passed to the conversation and typing updates for received messages, to file preview
     * storage, and to sendReadAcks, where a non-empty value narrows the acknowledgement search.
     */
    final String targetId;
    final String brandId;
    /**
     * When false, get() stores the batch without calling notifyMessagesChanged.
     */
    final boolean notifyChanges;
    /**
     * Passed through to notifyMessagesChanged, where true reports the span as loaded and false as
     * updated.
     */
    final boolean firstNotification;
    /**
     * Added to every event timestamp before it is stored; addMessages passes 0, which keeps server
     * times unchanged.
     */
    final long clockDiff;
    final String conversationId;

    /**
     * The third argument is the dialog's id and the last its conversation's id.
     */
    AddMessagesTask(MessageStore messageStore, ArrayList responseMessages, String dialogId, String originatorId,
                           String targetId, String brandId, boolean notifyChanges, boolean firstNotification,
                           long timeDiff, String conversationId) {

        this.messageStore = messageStore;
        this.events = responseMessages;
        this.dialogId = dialogId;
        this.originatorId = originatorId;
        this.targetId = targetId;
        this.brandId = brandId;
        this.notifyChanges = notifyChanges;
        this.firstNotification = firstNotification;
        this.clockDiff = timeDiff;
        this.conversationId = conversationId;
    }

    /**
     * processes message form data
     */
    private void handleFormResult(MessageContent content, ChatMessage message, final String brandId, ArrayList<CommandBatch> commands) {
        // Form side effects act on the in-memory form registry at once, not through the batch, so
        // they take effect even if the batch is never applied. An invitation registers a PciForm
        // under its invitation id, carrying the tokenizer domain and the message's sequence and
        // event id, which loadFormKeys and submitForm read later.
        if (content.getKind() == MessageContent.ContentKind.FORM_INVITATION) {
            FormInvitationContent formInvitationContent = (FormInvitationContent) content;
            Logger.info(MessageStore.TAG, "onResult: new form obj to DB getMessage " + formInvitationContent.getText());
            messageStore.controller.messages.formStore.addForm(formInvitationContent.getInvitationId(),
                    new PciForm(message.getDialogId(),
                            conversationId,
                            formInvitationContent.getInvitationId(),
                            formInvitationContent.getFormId(),
                            formInvitationContent.getText(),
                            messageStore.controller.accountManager.getDomain(brandId, "tokenizer"),
                            brandId, message.getServerSequence(), message.getEventId()));
        }

        if (content.getKind() == MessageContent.ContentKind.FORM_SUBMISSION) {
            FormSubmissionContent formSubmissionContent = (FormSubmissionContent) content;
            // A submission only has an effect when its invitation is already in the registry, from
            // this batch or an earlier one; otherwise it is ignored.
            PciForm form = messageStore.controller.messages.formStore.getForm(formSubmissionContent.getInvitationId());
            if (form != null) {
                messageStore.controller.messages.formStore.submitForm(formSubmissionContent.getInvitationId(), formSubmissionContent.getSubmissionId());
                Logger.info(MessageStore.TAG, "Updating message: This message need to be update with message: ");
                ContentValues cv = new ContentValues();
                cv.put("status", messageStore.toMessageStatus(MessageEventStatus.SUBMITTED).ordinal());
                // The status change targets the invitation's message, found by the event id saved
                // on the form, not the submission's own message; the stored value is the ordinal
                // of the state toMessageStatus gives for SUBMITTED.
                commands.add(new UpdateCommand(cv, "eventId" + "=?", new String[]{String.valueOf(form.getEventId())}));
            }
        }
    }

    /**
     * Only file content gets a listener; the batch calls it with the inserted row id, and
     * FileInsertCallback then links the file row to the new message or skips it on -1.
     */
    private void attachFileCallback(MessageContent content, CommandBatch command) {
        if (content.getKind() == MessageContent.ContentKind.FILE) {
            command.setInsertListener(new FileInsertCallback(this, content));
        }
    }

    /**
     * Switch type if there is a URL
     */
    public static ChatMessage.MessageType toUrlType(ChatMessage.MessageType messageType, String text) {
        // Only the three plain types have URL variants; any other type, or text in which
        // extractUrls finds nothing, comes back unchanged. For example an AGENT message containing
        // one word that URLUtil accepts as a URL becomes AGENT_URL, and a CONSUMER_MASKED one
        // becomes CONSUMER_URL_MASKED.
        if (extractUrls(text).length > 0) {
            if (messageType == ChatMessage.MessageType.CONSUMER) {
                messageType = ChatMessage.MessageType.CONSUMER_URL;
            } else if (messageType == ChatMessage.MessageType.CONSUMER_MASKED) {
                messageType = ChatMessage.MessageType.CONSUMER_URL_MASKED;
            } else if (messageType == ChatMessage.MessageType.AGENT) {
                messageType = ChatMessage.MessageType.AGENT_URL;
            }
        }
        return messageType;
    }

    private ChatMessage createMessage(final String text, final ChatMessage.MessageState messageState, final ChatMessage.MessageType messageType, final IncomingEvent event, final String eventId, final String contentType) {
        // The stored timestamp is the server time corrected by clockDiff: an event at 1000 with a
        // diff of 250 is stored as 1250. Encryption is NONE on the object; toContentValues chooses
        // the version actually used when writing.
        ChatMessage message = new ChatMessage(event.senderId, text, event.timestamp + this.clockDiff, dialogId, eventId, messageType, messageState
                , event.sequenceNumber, contentType, EncryptionVersion.NONE);
        Logger.info(MessageStore.TAG, "creating message '" + text + "', seq: " + event.sequenceNumber
                + ", at time: " + event.timestamp + ", dialogId: " + dialogId + ", clock diff: " + clockDiff + " = " +
                (event.timestamp + clockDiff));
        return message;
    }

    /**
     * An event without an id gets a random one and is matched on dialog id plus server sequence;
     * an event with an id is matched on that id, and an existing row is only updated with what
     * diffContentValues reports as changed. The built message is returned whatever command was
     * chosen.
     */
    private ChatMessage processMessage(ArrayList<CommandBatch> commands, final ChatMessage.MessageState messageState, final ChatMessage.MessageType messageType, final IncomingEvent event, MessageContent content, ContentCategory contentType) {
        String eventId = event.eventId;
        ChatMessage message;
        if (TextUtils.isEmpty(eventId)) {
            eventId = IdGenerator.randomId();
            Logger.info(MessageStore.TAG, "no event id for message: " + content.getText() + " creating event id: " + eventId);
            StringBuilder where = new StringBuilder();
            where.append("dialogId").append(" = ? AND ").append("serverSequence").append(" = ?");

            message = createMessage(content.getText(), messageState, messageType, event, eventId, contentType.getContentType());
            // Insert values carry the generated event id while update values do not, so if a row
            // with this dialog and sequence already exists it keeps its own event id.
            InsertOrUpdateCommand insertAndUpdateCommand = new InsertOrUpdateCommand(messageStore.toInsertValuesWithEventId(message)
                    , messageStore.toContentValues(message), where.toString(),
                    new String[]{dialogId, String.valueOf(event.sequenceNumber)});
            attachFileCallback(content, insertAndUpdateCommand);
            // handleFormResult may append a submission status update, and it runs before this
            // message's command is added, so that update comes first in the batch.
            handleFormResult(content, message, brandId, commands);
            commands.add(insertAndUpdateCommand);
        } else {
            message = createMessage(content.getText(), messageState, messageType, event, eventId, contentType.getContentType());
            // The lookup sees only rows already in the table; commands collected in this batch are
            // not applied until the end of get().
            Cursor cursor = messageStore.getTable().query(messageStore.getMessageColumns(),
                    "eventId = ?"
                    , new String[]{message.getEventId()}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                //skip adding/updating if the message is already exist and it has the same state+sequence-id
                ContentValues cv = messageStore.diffContentValues(message, cursor);

                // An empty diff means neither the state nor the sequence would change, so nothing
                // is queued and neither form nor file handling runs.
                if (cv.size() > 0) {
                    Logger.info(MessageStore.TAG, "Updating message: This message need to be update with message: " + message);
                    UpdateCommand updateCommand = new UpdateCommand(cv,
                            "eventId" + "=?",
                            new String[]{String.valueOf(message.getEventId())});
                    attachFileCallback(content, updateCommand);
                    handleFormResult(content, message, brandId, commands);
                    commands.add(updateCommand);
                } else {
                    Logger.info(MessageStore.TAG, "Updating message: Skip updating this message since its already exist"
                            + message);
                }
            } else {
                // No row has this event id, so a plain insert with the event id is queued; a file
                // callback fires once the batch reports its row id.
                InsertCommand insertCommand = new InsertCommand(messageStore.toInsertValuesWithEventId(message));
                attachFileCallback(content, insertCommand);
                handleFormResult(content, message, brandId, commands);
                commands.add(insertCommand);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return message;
    }

    /**
     * Splits on runs of whitespace and keeps each token URLUtil.isValidUrl accepts, in order; text
     * with no such token gives an empty array.
     */
    public static String[] extractUrls(String input) {
        List<String> result = new ArrayList<String>();
        String[] words = input.split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (URLUtil.isValidUrl(words[i])) {
                result.add(words[i]);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public Void get() {
        // A null list writes nothing, notifies no one and sends no read acknowledgements.
        if (this.events == null) {
            return null;
        }

        Logger.info(MessageStore.TAG, "Start addMultipleMessages. num of commands = " + this.events.size());

        ArrayList<CommandBatch> commands = new ArrayList<>(this.events.size());
        IncomingEvent event;

        // -1 means none seen yet for all five. lastAgentMessageSequence holds the sequence of the
        // latest received agent message in this batch; the two maxima collect the highest READ and
        // accept sequences so each needs only one range update; oldest and newest bound the span
        // reported to the listener.
        int lastAgentMessageSequence = -1;
        int maxReadStatusSequence = -1;
        int maxAcceptStatusSequence = -1;
        int oldestSequenceId = -1
                , newestSequenceId = -1;

        for (Object o : this.events) {
            event = (IncomingEvent) o;

            // Events without a payload are skipped and do not widen the reported span.
            if (event.payload == null) {
                Logger.debug(MessageStore.TAG, "received message with empty event! continuing to next message.. ");
                continue;
            }

            switch (event.payload.type) {
                case RichContentEvent: {
                    MessageContent messageContent = event.payload.content;

                    // Content is dropped when missing, or when it is text with an empty body;
                    // non-text content with empty text is still stored.
                    if (messageContent == null || (messageContent.getKind() == MessageContent.ContentKind.TEXT && TextUtils.isEmpty(messageContent.getText()))) {
                        Logger.debug(MessageStore.TAG, "Text message received in query messages is empty :| shouldn't happen! dialogId = " + dialogId + " , sequence = " + event.sequenceNumber);
                        continue;
                    }

                    ContentCategory contentCategory = ContentCategory.text_structured_content;
                    // Rich content is always stored as AGENT_STRUCTURED_CONTENT, even when the
                    // consumer sent it; only the state tells the two apart.
                    ChatMessage.MessageType messageType = ChatMessage.MessageType.AGENT_STRUCTURED_CONTENT;
                    ChatMessage.MessageState messageState = null;

                    // The sender decides the state: the consumer's own events are SENT, anyone
                    // else's are RECEIVED, which also counts as a received message for the
                    // conversation, clears the typing indicator and records the sequence for the
                    // accept-status check below.
                    if (TextUtils.equals(originatorId, event.senderId)) {
                        messageState = ChatMessage.MessageState.SENT;
                    } else {
                        messageState = ChatMessage.MessageState.RECEIVED;
                        messageStore.controller.conversations.onMessageReceived(targetId);
                        messageStore.notifyTypingState(targetId, false);
                        lastAgentMessageSequence = event.sequenceNumber;
                    }

                    processMessage(commands, messageState, messageType, event, messageContent, contentCategory);

                    messageStore.handleQuickRepliesFromEvent(brandId, event, messageType, dialogId);

                    // oldest is the sequence of the first stored event and newest that of the last
                    // one, in list order, not the smallest and largest values.
                    if (oldestSequenceId == -1) {
                        oldestSequenceId = event.sequenceNumber;
                    }
                    newestSequenceId = event.sequenceNumber;
                }
                break;
                case ContentEvent: {
                    MessageContent messageContent = event.payload.content;

                    if (messageContent == null || (messageContent.getKind() == MessageContent.ContentKind.TEXT && TextUtils.isEmpty(messageContent.getText()))) {
                        Logger.debug(MessageStore.TAG, "Text message received in query messages is empty :| shouldn't happen! dialogId = " + dialogId + " , sequence = " + event.sequenceNumber);
                        continue;
                    }

                    ContentCategory contentType = ContentCategory.parse(event.payload.category);
                    ChatMessage.MessageType messageType = null;
                    ChatMessage.MessageState messageState = null;

                    if (TextUtils.equals(originatorId, event.senderId)) {
                        messageType = ChatMessage.MessageType.getConsumerContentType(event, contentType);
                        messageState = ChatMessage.MessageState.SENT;
                    } else {
                        // Controller messages are stored as received system messages; unlike agent
                        // messages they neither clear typing nor move lastAgentMessageSequence.
                        if (event.sender != null && event.sender.role == SenderRoles.Role.CONTROLLER) {
                            messageType = ChatMessage.MessageType.CONTROLLER_SYSTEM;
                        } else {
                            messageType = ChatMessage.MessageType.getAgentContentType(event, contentType);
                            messageStore.controller.conversations.onMessageReceived(targetId);
                            messageStore.notifyTypingState(targetId, false);
                            lastAgentMessageSequence = event.sequenceNumber;
                        }
                        messageState = ChatMessage.MessageState.RECEIVED;
                    }

                    // if message is url type, switch type
                    if (messageType == ChatMessage.MessageType.CONSUMER || messageType == ChatMessage.MessageType.CONSUMER_MASKED
                            || messageType == ChatMessage.MessageType.AGENT) {
                        // Only plain consumer, masked consumer and agent types can become URL
                        // types; structured and system types keep theirs.
                        messageType = toUrlType(messageType, messageContent.getText());
                    }

                    processMessage(commands, messageState, messageType, event, messageContent, contentType);

                    messageStore.handleQuickRepliesFromEvent(brandId, event, messageType, dialogId);

                    if (oldestSequenceId == -1) {
                        oldestSequenceId = event.sequenceNumber;
                    }
                    newestSequenceId = event.sequenceNumber;
                }
                break;
                case AcceptStatusEvent: {
                    MessageEventStatus eventStatus = event.payload.status;
                    ChatMessage.MessageState messageState = messageStore.toMessageStatus(eventStatus);
                    int[] sequenceNumbers = event.payload.sequenceNumbers;

                    // toMessageStatus returns null for statuses it has no mapping for, and such
                    // events are dropped without touching the span.
                    if (messageState == null) {
                        Logger.debug(MessageStore.TAG, "messageState is null :| shouldn't happen! original status: "
                                + eventStatus + ", dialogId = " + dialogId + " , sequence = "
                                + Arrays.toString(sequenceNumbers));
                        continue;
                    }

                    if (sequenceNumbers == null || sequenceNumbers.length <= 0) continue;

                    // An accept status from anyone other than the consumer whose first sequence is
                    // the last agent message of this batch is dropped, so the agent's
                    // acknowledgement of that message does not change its state.
                    if (!TextUtils.equals(originatorId, event.senderId) && sequenceNumbers[0] == lastAgentMessageSequence) {
                        Logger.info(MessageStore.TAG, "AcceptStatusEvent received from agent for agent message. we ignore this event. lastAgentMsgSequence = " + lastAgentMessageSequence);
                        continue;
                    }

                    int iterations = sequenceNumbers.length;
                    // The last element is taken as the event's highest sequence.
                    int maxStatusSequence = sequenceNumbers[iterations - 1];

                    // A READ or RECEIVED status that goes beyond its running maximum only raises
                    // that maximum; the write is one range update per state added after the loop.
                    // Any other state, or a READ or RECEIVED not above its maximum, is written for
                    // the listed sequences only.
                    if (messageState == ChatMessage.MessageState.READ && maxReadStatusSequence < maxStatusSequence) {
                        maxReadStatusSequence = maxStatusSequence;
                    } else if (messageState == ChatMessage.MessageState.RECEIVED && maxAcceptStatusSequence < maxStatusSequence) {
                        maxAcceptStatusSequence = maxStatusSequence;
                    } else {

                        // Sequences are written in chunks of at most 996, so each statement binds
                        // at most 998 arguments with the dialog id and status, under SQLite's
                        // default limit of 999 variables. For 2000 sequences the chunks start at
                        // 0, 996 and 1992, with lengths 996, 996 and 8.
                        for (int start = 0; start < iterations; start += 996) {

                            int length = iterations - start;
                            if (length > 996) {
                                length = 996;
                            }
                            int[] subSequences;

                            //don't need to copy over an array if we don't go over the max
                            if (length == iterations)
                                subSequences = sequenceNumbers;
                            else {
                                subSequences = new int[997];
                                System.arraycopy(sequenceNumbers, start, subSequences, 0, length);
                            }

                            ContentValues contentValues = new ContentValues();

                            StringBuilder where = new StringBuilder();
                            // Sized for the dialog id, the status and one argument per sequence of
                            // this chunk, as fillStatusUpdateArgs fills them.
                            String[] whereArgs = new String[length + 2];

                            messageStore.fillStatusUpdateArgs(dialogId, subSequences, messageState, length, contentValues, where, whereArgs);

                            commands.add(new UpdateCommand(contentValues, where.toString(), whereArgs));
                        }
                    }

                    // Status events also widen the reported span: oldest takes the first listed
                    // sequence when nothing came before, and newest grows to the highest one.
                    if (oldestSequenceId == -1) {
                        oldestSequenceId = sequenceNumbers[0];
                    }
                    if (newestSequenceId < maxStatusSequence) {
                        newestSequenceId = maxStatusSequence;
                    }
                }
                break;
            }
        }

        Logger.info(MessageStore.TAG, "dialogId = " + dialogId + ", responseMessages.size()  = " + this.events.size());

        // Quick replies picked up from agent messages are persisted once per batch, and only while
        // the dialog is not closed.
        if (messageStore.quickReplies != null && !ChatManager.getInstance().getController().isConversationClosed(dialogId)) {
            Logger.info(MessageStore.TAG, "QuickReplies exist in the received message, write to SharedPrefs");
            messageStore.quickReplies.persist();
        }

        // Range updates are queued after all per-message commands, so they also reach messages
        // inserted earlier in this batch.
        if (maxReadStatusSequence > -1) {
            Logger.info(MessageStore.TAG, "dialogId = " + dialogId + ", maxReadStatusSequence = " + maxReadStatusSequence);
            commands.add(messageStore.buildStatusUpdate(dialogId, ChatMessage.MessageState.READ, maxReadStatusSequence));
        }

        // The accept range is only queued when it reaches past the read range: read up to 40 with
        // accept up to 35 adds nothing, while accept up to 45 adds a RECEIVED update.
        if (maxAcceptStatusSequence > -1 && maxAcceptStatusSequence > maxReadStatusSequence) {
            Logger.info(MessageStore.TAG, "dialogId = " + dialogId + ", maxAcceptStatusSequence = " + maxAcceptStatusSequence);
            commands.add(messageStore.buildStatusUpdate(dialogId, ChatMessage.MessageState.RECEIVED, maxAcceptStatusSequence));
        }

        // Every command of the batch goes to the table in one call, after all lookups above are
        // done.
        messageStore.getTable().applyBatch(commands);

        // Sequences stay -1 when nothing was stored; getTimeStampOfSequence then finds no row and
        // reports 0.
        if (notifyChanges)
            messageStore.notifyMessagesChanged(firstNotification, dialogId, oldestSequenceId, newestSequenceId);

        // Posts the acknowledgement query to the database executor; it covers all received
        // messages of the target or brand, not only those of this batch.
        messageStore.sendReadAcks(brandId, targetId, originatorId);

        return null;
    }
}
