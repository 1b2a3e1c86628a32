/*
 * Forwards JavaScript console messages from the WebView to the Android log under the tag
 * VKWebView, mapping the console level to a log priority and appending source and line.
 */
package app.webplayer;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class ConsoleLogChromeClient extends WebChromeClient {

    @Override
    public final boolean onConsoleMessage(ConsoleMessage msg) {
        int priority;

        ConsoleMessage.MessageLevel level = msg.messageLevel();

        // A message without a level is logged at INFO, as are the LOG and TIP levels that reach
        // the default branch.
        if (level == null) {
            priority = Log.INFO;
        } else {
            switch (level) {
                case ERROR:
                    priority = Log.ERROR;
                    break;
                case WARNING:
                    priority = Log.WARN;
                    break;
                case DEBUG:
                    priority = Log.DEBUG;
                    break;
                default:
                    priority = Log.INFO;
                    break;
            }
        }

        Log.println(priority, "VKWebView", msg.message() + " [" + msg.sourceId() + ":" + msg.lineNumber() + "]");
        // Returning true marks the message as handled here.
        return true;
    }

}
