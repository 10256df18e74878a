/*
 * Abstract action paired with an integer value fixed at construction.
 */
package app.feedback;

public abstract class ActionCallback {
    public int value;
    public abstract void onAction();
    public ActionCallback(int value){ this.value = value; }
}
