package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

import app.R;
import app.chat.AccountStore;
import app.chat.BrandConnection;
import app.chat.ExtendedMessage;
import app.core.ChatController;
import app.chat.MessageRow;
import app.chat.MessageStore;
import standin.MessagingPusher;
import standin.MessagingSocket;
import chat.ChatManager;

import model.TtrType;
import modules.ServerUrls;
import standin.StandInServer;

/**
 * Starts the stand-in server and points the app's server setting at it, then starts the app as
 * Android would: the manifest's Application, then MainActivity, whose main looper runs for a few
 * seconds. It prints what the screen shows and saves it to
 * target/screen.png. It is the host's part only, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        System.setProperty(ServerUrls.SETTING, StandInServer.start().url());
        if (System.getProperty("launcher.config") != null) {
            // The brand publishes the update config given as -Dlauncher.config, which the app loads.
            try (okhttp3.Response published = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                    .url(System.getProperty(ServerUrls.SETTING) + "/api/config").put(okhttp3.RequestBody.create(
                            System.getProperty("launcher.config"), okhttp3.MediaType.get("application/json"))).build()).execute()) {
                System.out.println("Update config published: HTTP " + published.code());
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Android starts the manifest's content providers with the app.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        run(Long.getLong("launcher.seconds", 3) * 1000);
        // A page exists, and calls the app, only once the wrapper has loaded its start page.
        for (long end = System.currentTimeMillis() + 20_000; shadowOf(wrapper(activity).getWebView()).getLastLoadedUrl() == null
                && System.currentTimeMillis() < end; ) {
            run(100);
        }
        String lastMessage = null;
        FragmentActivity shown = activity;
        for (String step : System.getProperty("launcher.steps", "").split(";")) {
            if (!step.isEmpty()) {
                System.out.println("Step " + step);
                step(activity, shown, step.split(":", 2)[0], step.split(":", 2)[1]);
                run(1000);
                // Android starts the services that the app asked for.
                for (Intent service; (service = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class),
                            service).create().startCommand(0, 1);
                }
                shown = startedBy(activity, shown);
                if (topDialog(shown) != null) {
                    print(topDialog(shown).getWindow().getDecorView(), "  ");
                }
                String message = shadowOf(wrapper(activity).getWebView()).getLastEvaluatedJavascript();
                if (message != null && !message.equals(lastMessage)) {
                    System.out.println("  Message to the page: " + message);
                    lastMessage = message;
                }
            }
        }

        printMessagingConnection();

        shown = startedBy(activity, shown);
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen of " + shown.getClass().getSimpleName()
                + (shown.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) ? " (resumed)" : ""));
        print(root, "  ");
        WebView webView = wrapper(activity).getWebView();
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println("WebView loaded: " + loaded
                + (loaded != null ? ", its cookies: " + CookieManager.getInstance().getCookie(loaded) : ""));
        for (Fragment fragment : shown.getSupportFragmentManager().getFragments()) {
            System.out.println("Fragment " + fragment.getTag() + ": " + fragment.getClass().getSimpleName()
                    + (fragment.isHidden() ? " (hidden)" : " (shown)"));
        }
        // What the analytics and push stand-ins were given.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.matches("AppsFlyer|Facebook|Firebase|Airship|Neolane")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * The brand's messaging connection, once the hand-over has made it: its state after up to five
     * seconds, the domains looked up, the token and what the sync found.
     */
    private static void printMessagingConnection() throws Exception {
        ChatController controller = ChatManager.getInstance().getController();
        BrandConnection connection = controller.connectionManager.getBrandConnection("YOUR_BRAND_ID");
        if (connection == null) {
            return;
        }
        for (int i = 0; i < 50 && !connection.isSocketReady(); i++) {
            run(100);
        }
        System.out.println("Messaging connection: connected " + connection.isConnected() + ", synced " + connection.isUpdated()
                + ", socket ready " + connection.isSocketReady());
        AccountStore account = controller.accountManager.getAccount("YOUR_BRAND_ID");
        for (String service : new String[]{"idp", "messaging", "msgHist", "acCdnDomain", "pusher"}) {
            System.out.println("  domain " + service + ": " + controller.accountManager.getDomain("YOUR_BRAND_ID", service));
        }
        System.out.println("  login " + account.getAuthInfo().getAuthType() + ", token " + account.getToken());
        System.out.println("  open conversation " + controller.conversations.getActiveConversation("YOUR_BRAND_ID")
                + ", open dialog " + controller.dialogs.getActiveDialog());
        if (controller.dialogs.getActiveDialog() != null) {
            ExtendedMessage agent = controller.users.loadUserById(controller.dialogs.getActiveDialog().getAssignedAgentId()).getData();
            System.out.println("  its agent: " + (agent == null ? null : agent.getDisplayName() + ", picture " + agent.getAvatarUrl()));
        }
        for (String consumer : MessagingSocket.get().connectedConsumers()) {
            System.out.println("  push registration of " + consumer + ": " + MessagingPusher.registration(consumer));
        }
    }

    /**
     * Android starts the activity that the app asked for; later steps act on it.
     */
    private static FragmentActivity startedBy(MainActivity activity, FragmentActivity shown) throws Exception {
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null || started.getComponent() == null) {
            return shown;
        }
        return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(FragmentActivity.class), started).setup().get();
    }

    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static WebViewFragment wrapper(MainActivity activity) {
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");
    }

    private static Dialog topDialog(FragmentActivity activity) {
        Dialog top = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                top = ((DialogFragment) fragment).getDialog();
            }
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        return top == null && latest != null && latest.isShowing() && (latest.getOwnerActivity() == activity
                || ((android.content.ContextWrapper) latest.getContext()).getBaseContext() == activity) ? latest : top;
    }

    /**
     * One step of -Dlauncher.steps (steps separated by ";"), done as the page or the user would:
     * "page:showLoginDialog 1 20 https://..." has the page call that method of its BFWrapper
     * object, "type:1234" types into the focused field of the dialog on top, "click:button_pin_ok"
     * taps the view with that id, "menu:lpui_menu_clear_history" chooses that item of the screen's
     * options menu, and "prompt:success", "prompt:lockout" or "prompt:cancel" answers the system
     * biometric prompt; "send:text" sends the text from the conversation screen (the brand first
     * opens a conversation if none is open); "ttr:URGENT" (or NORMAL) asks for an urgent (or a
     * normal) answer; "resolve:conversation" or "resolve:dialog" resolves the open conversation as
     * the consumer, "resolve:agent" as its agent; "link:title|description" has the brand put a web
     * page (the brand's logo its image) and types its URL into the focused field; "form:title" has
     * the agent invite the consumer to a secure form, "fill:4222222222222" posts the card number
     * in the form on top. Once the app has started another activity (the
     * conversation screen), the steps act on that one.
     */
    private static void step(MainActivity activity, FragmentActivity shown, String kind, String value) throws Exception {
        Dialog dialog = topDialog(shown);
        switch (kind) {
            case "page":
                String[] words = value.split(" ");
                Object bridge = shadowOf(wrapper(activity).getWebView()).getJavascriptInterface("BFWrapper");
                for (Method method : bridge.getClass().getMethods()) {
                    if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                        Object[] args = new Object[words.length - 1];
                        for (int i = 0; i < args.length; i++) {
                            Class<?> type = method.getParameterTypes()[i];
                            args[i] = type == int.class ? Integer.valueOf(words[i + 1])
                                    : type == boolean.class ? Boolean.valueOf(words[i + 1]) : words[i + 1];
                        }
                        method.invoke(bridge, args);
                    }
                }
                break;
            case "type":
                ((TextView) focused(dialog != null ? dialog.getWindow().getDecorView() : shown.getWindow().getDecorView())).setText(value);
                break;
            case "link":
                // The brand puts a web page; its URL is typed into the focused field.
                String[] page = value.split("\\|", 2);
                ((TextView) focused(shown.getWindow().getDecorView())).setText(standin.WebPages.get().putPage(page[0], page[1],
                        java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/lp_messaging_ui_brand_logo.png"))));
                break;
            case "click":
                int id = R.id.class.getField(value).getInt(null);
                (dialog != null ? dialog.findViewById(id) : shown.findViewById(id)).performClick();
                break;
            case "menu":
                shown.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.class.getField(value).getInt(null)));
                break;
            case "prompt":
                if (value.equals("success")) {
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                } else {
                    ShadowBiometricPrompt.authenticateCurrentSessionWithError(value.equals("lockout")
                            ? BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT : BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, value);
                }
                break;
            case "send":
                ChatController controller = ChatManager.getInstance().getController();
                for (int i = 0; i < 100 && MessagingSocket.get().connectedConsumers().isEmpty(); i++) {
                    run(100);
                }
                if (controller.dialogs.getActiveDialog() == null) {
                    // The brand opens a conversation with the consumer; the next sync finds it.
                    MessagingSocket.get().openConversation(MessagingSocket.get().connectedConsumers().iterator().next());
                    MessagingSocket.get().dropConnections();
                    for (int i = 0; i < 50 && (!controller.connectionManager.isConnectionReady("YOUR_BRAND_ID")
                            || controller.dialogs.getActiveDialog() == null); i++) {
                        run(100);
                    }
                }
                controller.sendMessage("YOUR_BRAND_ID", value);
                run(1000);
                printStored(controller);
                break;
            case "ttr":
                LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        System.out.println("  Time to respond shown: " + intent.getParcelableExtra("CONVERSATION_TTR_TIME") + " (days : hours : minutes)");
                    }
                }, new IntentFilter("BROADCAST_UPDATE_CONVERSATION_TTR"));
                ChatManager.getInstance().getController().changeTtrType("YOUR_BRAND_ID", TtrType.valueOf(value), null);
                run(11000);
                System.out.println("  Conversation's TTR type: " + ChatManager.getInstance().getController().conversations.getActiveConversation("YOUR_BRAND_ID").getTtrType());
                break;
            case "form":
                MessagingSocket.get().changes().agentSendsForm(MessagingSocket.get().connectedConsumers().iterator().next(), value);
                break;
            case "fill":
                // Pages do not load under Robolectric: the form is posted as the dialog's web view would post it.
                WebView form = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
                okhttp3.Response posted = new okhttp3.OkHttpClient.Builder().followRedirects(false).build().newCall(new okhttp3.Request.Builder()
                        .url(ServerUrls.resolve(okhttp3.HttpUrl.get(shadowOf(form).getLastLoadedUrl())))
                        .post(new okhttp3.FormBody.Builder().add("cardNumber", value).build()).build()).execute();
                System.out.println("  Form " + shadowOf(form).getLastLoadedUrl() + " posted: " + posted.code() + " " + posted.header("Location"));
                // Without a redirect the web view stays on the form's page.
                shadowOf(form).getWebViewClient().onPageFinished(form, posted.header("Location") != null
                        ? posted.header("Location") : shadowOf(form).getLastLoadedUrl());
                break;
            case "resolve":
                if (value.equals("agent")) {
                    MessagingSocket.get().changes().agentResolves(MessagingSocket.get().connectedConsumers().iterator().next());
                } else if (value.equals("dialog")) {
                    ChatManager.getInstance().getController().resolveDialog("YOUR_BRAND_ID");
                } else {
                    ChatManager.getInstance().getController().resolveConversation("YOUR_BRAND_ID");
                }
                run(1000);
                printStored(ChatManager.getInstance().getController());
                break;
            case "push":
                // "push:key=value,...|action id|action value": Airship delivers the push, then the user
                // taps its notification, or its action button with that id and value.
                String[] push = value.split("\\|");
                android.os.Bundle extras = new android.os.Bundle();
                for (String pair : push[0].split(",")) {
                    extras.putString(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                }
                com.urbanairship.UAirship.shared().deliver(extras, push.length > 1 ? push[1] : null, push.length > 2 ? push[2] : null);
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + kind);
        }
    }

    private static void printStored(ChatController controller) {
        for (MessageRow row : controller.messages.queryMessagesAsync(MessageStore.MessageQueryType.TargetId, "YOUR_BRAND_ID", -1, -1, -1).getData()) {
            System.out.println("  Stored message: " + row.getMessage().getText() + " (" + row.getMessage().getMessageType() + ", "
                    + row.getMessage().getMessageState() + ", sequence " + row.getMessage().getServerSequence()
                    + (row.getNickname() == null ? "" : ", from " + row.getNickname()) + ")");
        }
    }

    /**
     * The focused view (the window's own record of it is not kept under Robolectric).
     */
    private static View focused(View view) {
        if (view.isFocused()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = focused(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getResources() != null) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (android.content.res.Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
