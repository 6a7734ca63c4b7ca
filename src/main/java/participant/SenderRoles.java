/*
 * Maps an event's sender role name, ignoring case, to CONSUMER, AGENT or CONTROLLER; any other
 * name, null included, gives AGENT.
 */
package participant;

/**
 * Who sent an event.
 */
public final class SenderRoles {
    public enum Role {
        CONSUMER,
        AGENT,
        CONTROLLER;

        public static Role fromValue(String value) {
            for (Role role : values()) {
                if (role.name().equalsIgnoreCase(value)) {
                    return role;
                }
            }
            return AGENT;
        }
    }
}
