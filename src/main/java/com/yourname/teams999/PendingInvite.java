package com.yourname.teams999;

import java.util.UUID;

/**
 * An invitation to join a team, kept by TeamManager under the invited player's UUID until it is
 * accepted, found invalid or expires.
 */
class PendingInvite {
    private final Team team;
    private final UUID inviter;
    private final long timestamp;

    public PendingInvite(Team team, UUID inviter, long timestamp) {
        this.team = team;
        this.inviter = inviter;
        this.timestamp = timestamp;
    }

    public Team getTeam() {
        return team;
    }

    /**
     * Epoch millis when the invite was sent; the expiry checks measure from here.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
