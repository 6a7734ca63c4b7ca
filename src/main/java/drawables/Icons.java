package drawables;

/**
 * The messaging SDK's icons.
 */
public final class Icons {
    public static final int evdedex_icon = android.R.drawable.sym_action_chat;
}
