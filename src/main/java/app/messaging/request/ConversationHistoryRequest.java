/*
 * Collects closed conversations from the messaging-history service, following server paging until
 * no next link remains, then hands the whole list to the callback. The constructor clamps the time
 * window and either builds the first page URL or answers the callback at once with an empty list;
 * in that case requestUrl stays null and execute does nothing. Each page's records are appended to
 * the shared conversations list, and execute calls itself with the page's next link. Loading is
 * therefore notified true for each page and false once at the end.
 */
package app.messaging.request;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import app.chat.ConversationHistoryPage;
import app.resources2.Command;
import app.resources2.ResponseCallback;

import app.core.ChatController;
import app.dispatch.Dispatcher;
import app.http.GetRequest;
import app.http.HttpRequest;
import logging.Logger;
import participant.ConversationHistoryRecord;

public class ConversationHistoryRequest implements Command {

    private static final String TAG = "ConversationHistoryRequest";

    private String accountId;
    private long startTo;
    private long offset;

    protected final ChatController controller;
    private String requestUrl;
    /**
     * Accumulates records across every page of this instance and is the list object given to
     * callback.
     */
    private ArrayList<ConversationHistoryRecord> conversations = new ArrayList<>();
    private final long startFrom;
    ResponseCallback<ArrayList<ConversationHistoryRecord>, Exception> callback;

    public ConversationHistoryRequest(ChatController controller,
                                      String accountId, long startFrom, long startTo, long offset, ResponseCallback<ArrayList<ConversationHistoryRecord>, Exception> callback) {
        this.accountId = accountId;
        this.controller = controller;
        this.callback = callback;

        // Window floor: 34070400000 ms before now. A startFrom older than that is raised to the
        // floor, and the raised value is what the query and the equality check below use.
        long thirteenMonthsAgo = System.currentTimeMillis() - 34070400000L;
        if (startFrom < thirteenMonthsAgo) {
            startFrom = thirteenMonthsAgo;
        }
        this.startFrom = startFrom;
        this.startTo = startTo;

        // A startTo before the floor means the whole window is out of range; callback gets an
        // empty list from inside the constructor, before any call to execute.
        if (startTo < thirteenMonthsAgo) {
            this.startTo = thirteenMonthsAgo;
            Logger.warn(TAG, "Got startTo that is older than 13 months ago. aborting...");
            callback.onSuccess(new ArrayList<ConversationHistoryRecord>() {});
            return;
        }

        this.offset = offset;

        // Compared after clamping, so an empty window, with both bounds at the same instant, also
        // yields an empty list without a request.
        if (startTo == startFrom) {
            Logger.warn(TAG, "start to == start from , no need to bring data");
            callback.onSuccess(new ArrayList<ConversationHistoryRecord>() {});
            return;
        }

        // With no domain for key msgHist, requestUrl stays null and the callback is never called.
        String incaMessagingDomain = this.controller.accountManager.getDomain(accountId, "msgHist");

        if (!TextUtils.isEmpty(incaMessagingDomain)) {

            String url = String.format("https://%s/messaging_history/api/account/%s/conversations/consumer/metadata/%s",
                    incaMessagingDomain, accountId, "search");
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

            // First page: closed conversations, newest start first, 100 per page from the given
            // offset; later pages come only from nextHref.
            uriBuilder.appendQueryParameter("state", "close")
                    .appendQueryParameter("startFrom", String.valueOf(startFrom))
                    .appendQueryParameter("startTo", String.valueOf(startTo))
                    .appendQueryParameter("offset", String.valueOf(offset))
                    .appendQueryParameter("limit", String.valueOf(100))
                    .appendQueryParameter("sort", "start:desc");

            requestUrl = uriBuilder.build().toString();
        }
    }

    @Override
    public void execute() {

        if (TextUtils.isEmpty(this.requestUrl)) {
            Logger.debug(TAG, "mRequestUrl is empty");
            return;
        }

        // The account is looked up again below for its token, so a missing account stops here
        // silently.
        if (this.controller.accountManager.getAccount(this.accountId) == null) {
            Logger.debug(TAG, "mAccountsController is empty");
            return;
        }

        this.controller.messages.notifyLoading(this.accountId, true);

        Logger.debug(TAG, "Getting inca conversation list url " + requestUrl);

        final HttpRequest request = new GetRequest(requestUrl);
        request.addHeader("Authorization", "Bearer " + this.controller.accountManager.getAccount(this.accountId).getToken());
        request.setTimeout(30000);
        request.setCallback(new ResponseCallback<String, Exception>() {

            @Override
            public void onError(Exception e) {
                Logger.error(TAG, "Exception running inca conversation list " + e.getMessage());
                ConversationHistoryRequest.this.controller.messages.notifyLoading(accountId, false);
                if (ConversationHistoryRequest.this.conversations.isEmpty()) {
                    callback.onError(e);
                } else {
                    // Conversations from earlier pages are delivered instead of the failure.
                    callback.onSuccess(ConversationHistoryRequest.this.conversations);
                }
            }

            @Override
            public void onSuccess(String response) {
                Logger.debug(TAG, "onSuccess with INCA history response details " + response);
                if (!TextUtils.isEmpty(response)) {
                    ConversationHistoryPage page = new ConversationHistoryPage(response);
                    Logger.debug(TAG, "onSuccess with INCA history: got " + page.getRecords().size() + " num of total conversations: " + page.getCount());
                    ConversationHistoryRequest.this.conversations.addAll(page.getRecords());
                    // A non-empty nextHref replaces requestUrl and execute runs again, repeating
                    // the token lookup and the loading notice; records keep accumulating in
                    // conversations.
                    if (!TextUtils.isEmpty(page.nextHref)) {
                        //SEND NEXT REQUEST AGAIN
                        ConversationHistoryRequest.this.requestUrl = page.nextHref;
                        Logger.debug(TAG, "More results available, sending next request...");
                        ConversationHistoryRequest.this.execute();
                    } else {
                        ConversationHistoryRequest.this.controller.messages.notifyLoading(accountId, false);
                        callback.onSuccess(ConversationHistoryRequest.this.conversations);
                    }
                } else {
                    // Unlike onError, an empty body reports failure even when earlier pages were
                    // already collected, and those records are not delivered.
                    ConversationHistoryRequest.this.controller.messages.notifyLoading(accountId, false);
                    callback.onError(new Exception("Empty response"));
                }
            }
        });
        Dispatcher.execute(request);
    }
}
