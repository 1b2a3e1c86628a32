package app.webplayer;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class ConsoleLogChromeClient extends WebChromeClient {

    @Override
    public final boolean onConsoleMessage(ConsoleMessage msg) {
        int priority;

        ConsoleMessage.MessageLevel level = msg.messageLevel();

        if (level == null) {
            priority = 4;
        } else {
            switch (level) {
                case ERROR:
                    priority = 6;
                    break;
                case WARNING:
                    priority = 5;
                    break;
                case DEBUG:
                    priority = 3;
                    break;
                default:
                    priority = 4;
                    break;
            }
        }

        Log.println(priority, "VKWebView", msg.message() + " [" + msg.sourceId() + ":" + msg.lineNumber() + "]");
        return true;
    }

}
