package com.yourname.teams999;

/**
 * An alliance invitation from one team to another, kept by AllianceManager under the lowercased
 * target team name. Team names are stored as they were when the invite was made.
 */
class AllianceInvite {
    private final String senderTeam;
    private final String targetTeam;
    private final long timestamp;

    public AllianceInvite(String senderTeam, String targetTeam, long timestamp) {
        this.senderTeam = senderTeam;
        this.targetTeam = targetTeam;
        this.timestamp = timestamp;
    }

    public String getSenderTeam() {
        return senderTeam;
    }

    public String getTargetTeam() {
        return targetTeam;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
