/*
 * Collects the server address, normalizes it and hands it to MainActivity. Unless force_setup is
 * set, a stored non-blank address is normalized, rewritten if it changed, and forwarded at once
 * without showing the form. Otherwise the form's editor action and button listeners receive this
 * activity, the field, the error text and the preferences.
 */
package de.midaren.videokonverter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.webplayer.SetupClickListener;
import app.webplayer.SetupEditorActionListener;

public final class SetupActivity extends Activity {
    public static final int STABLE = 0;

    public static String toBaseUrl(String str) {
        try {
            Uri uri = Uri.parse(str);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            StringBuilder builder = new StringBuilder(String.valueOf(scheme));
            builder.append("://");
            builder.append(host);
            if (port > 0) {
                builder.append(":");
                builder.append(port);
            }
            return builder.toString();
        } catch (Exception e) {
            // Fall back to the input without trailing slashes
            int end = str.length();
            while (end > 0 && str.charAt(end - 1) == '/') {
                end--;
            }
            return str.substring(0, end);
        }
    }

    /**
     * Trims whitespace at both ends, then adds a default scheme and port. The normalized base is
     * stored and passed to MainActivity, and this activity finishes. Blank input only shows the
     * error text.
     */
    public final void saveServerUrl(String str, TextView textView, SharedPreferences sharedPreferences) {
        int start = 0;
        int end = str.length();
        while (start < end && isWhitespaceChar(str.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespaceChar(str.charAt(end - 1))) {
            end--;
        }
        String url = str.substring(start, end);
        if (url.length() == 0) {
            textView.setText("Bitte Server-Adresse eingeben");
            textView.setVisibility(View.VISIBLE);
            return;
        }

        // An address without "://" is treated as plain http.
        if (!url.contains("://")) {
            url = "http://" + url;
        }

        // Default to port 8080 when the address has no port
        int schemeEnd = url.indexOf("://");
        String afterScheme = schemeEnd == -1 ? url : url.substring(schemeEnd + 3, url.length());
        int pathStart = afterScheme.indexOf("/");
        String hostPart = pathStart == -1 ? afterScheme : afterScheme.substring(0, pathStart);
        if (!hostPart.contains(":")) {
            int hostEnd = url.length() - afterScheme.length() + hostPart.length();
            url = url.substring(0, hostEnd) + ":8080" + url.substring(hostEnd);
        }

        String baseUrl = toBaseUrl(url);
        sharedPreferences.edit().putString("server_url", baseUrl).apply();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("server_url", baseUrl);
        startActivity(intent);
        finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        boolean forceSetup = getIntent().getBooleanExtra("force_setup", false);
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        if (!forceSetup) {
            String savedUrl = sharedPreferences.getString("server_url", null);
            if (savedUrl != null && !isBlank(savedUrl)) {
                String baseUrl = toBaseUrl(savedUrl);
                // The stored value is only written back when normalization changes it.
                if (!baseUrl.equals(savedUrl)) {
                    sharedPreferences.edit().putString("server_url", baseUrl).apply();
                }
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("server_url", baseUrl);
                startActivity(intent);
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_setup);

        EditText urlField = findViewById(R.id.urlField);
        Button connectBtn = findViewById(R.id.connectBtn);
        TextView errorText = findViewById(R.id.errorText);

        urlField.setOnEditorActionListener(new SetupEditorActionListener(this, urlField, errorText, sharedPreferences));

        connectBtn.setOnClickListener(new SetupClickListener(this, urlField, errorText, sharedPreferences));
    }

    /**
     * Counts both Java whitespace and Unicode space characters, so non-breaking spaces are trimmed
     * too.
     */
    private static boolean isWhitespaceChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    private static boolean isBlank(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!isWhitespaceChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
