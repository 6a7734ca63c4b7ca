package modules;

/**
 * The servers the app's own clients talk to.
 */
final class ServerUrls {
    static final String IDENTITY = "https://identitysso.example/";
}
