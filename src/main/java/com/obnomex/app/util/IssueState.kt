package com.obnomex.app.util

/**
 * What a tap on an issue leads to, as HandleIssueClickUseCase reads it.
 */
enum class IssueState {
    /**
     * The user may read the issue: it is opened, or downloaded first.
     */
    READABLE,
    /**
     * The issue is in the user's archive; it is opened like a readable one.
     */
    ARCHIVED,
    /**
     * Readable by a free or promotional access; it is opened like a readable one.
     */
    CHEATED,
    /**
     * No access yet: the issue can be bought.
     */
    BUYABLE,
    /**
     * Covered by the user's subscription.
     */
    SUBSCRIBED;
}
