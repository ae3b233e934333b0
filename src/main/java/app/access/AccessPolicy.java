/*
 * Empty marker interface implemented by access calculation classes.
 */
package app.access;

public interface AccessPolicy
{
}
