package app.chat;

import batch.CommandBatch;
import content.FileContent;
import content.MessageContent;
import logging.Logger;

/**
 * Adds the file row for a FILE message once its insert completes, so updating an existing message
 * never adds a second file row.
 */
class FileInsertCallback implements CommandBatch.InsertListener {

    final AddMessagesTask addMessagesTask;
    final MessageContent content;

    FileInsertCallback(AddMessagesTask addMessagesTask, MessageContent content) {
        this.addMessagesTask = addMessagesTask;
        this.content = content;
    }

    @Override
    public void onInserted(long rowId) {
        //we need to add the file to the db when the message was inserted to the db
        if (rowId == -1) {
            Logger.info(MessageStore.TAG, "onInsertComplete" + ": message was updated on DB (and not inserted). No need to add the file to DB");
        } else {
            // The new message row id links the file to its message.
            addMessagesTask.messageStore.addFileMessage(rowId, "onInsertComplete", (FileContent) content, addMessagesTask.targetId);
        }
    }
}
