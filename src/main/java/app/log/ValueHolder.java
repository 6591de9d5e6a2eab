/*
 * Mutable holder exposing one string through a getter and setter.
 */
package app.log;

public interface ValueHolder {

    String getValue();

    void setValue(String value);

}
