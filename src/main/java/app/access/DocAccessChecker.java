/*
 * Single-method callback that decides whether an issue's document may be accessed.
 */
package app.access;

import app.groups.Issue;

public interface DocAccessChecker
{
 boolean hasDocAccess( Issue issue );
}
