/*
 * Declares an empty public model class without fields or methods.
 */
package app.core.model;

public class CoreModel {
}
