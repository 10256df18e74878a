/*
 * Splits a message into consecutive 3000-character ranges, covering at most 300,000 characters; a
 * null message throws NullPointerException at length().
 */
package app.feedback;

public class LogChunker {
    public enum LogLevel {DEBUG,ERROR,WARN,INFO}

    public static void printChunked(String tagString, String message){
        LogLevel logLevel = LogLevel.DEBUG;
        int maxLogSize = 3000;
        int i = 0;
        int position = 0;
        int nextPosition = maxLogSize;
        int messageLength = message.length();

        // walks the message in pieces of maxLogSize characters, at most 100 pieces
        for (i = 0; i < 100; i++) {
            // Example: 7000 characters give the ranges 0–3000, 3000–6000 and then 6000–7000, where
            // this length check ends the loop.
            if (messageLength <= nextPosition) {
                message.substring(position, messageLength);
                break;
            } else {
                message.substring(position, nextPosition);
            }
            position = nextPosition;
            nextPosition += maxLogSize;
        }
    }
}
