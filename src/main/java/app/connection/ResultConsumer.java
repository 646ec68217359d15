/*
 * Callback receiving two untyped values and returning nothing.
 */
package app.connection;

public interface ResultConsumer {
    void accept(Object obj, Object obj2);
}
