/*
 * Opens the system chooser with a send-mail intent addressed to the given recipients, after
 * dropping any address that fails the platform email pattern.
 */
package sedi.android.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

import ru.taxioptimal.driver.R;

import sedi.android.ui.AlertMessage;

public class MailSender {

	public static void send(Context context, String receiver, String text) {
		send(context, new String[] { receiver }, text);
	}

	public static void send(Context context, String[] receiverArray, String text) {
		// An empty array shows an alert and sends nothing.
		if (receiverArray.length <= 0)
        {
            AlertMessage.show(context, "Empty receiver array!");
            return;
        }

        List<String> receivers = new ArrayList<>();
		for (String s : receiverArray) {
			// Invalid addresses are logged and skipped; if none pass, the intent still goes out
			// with an empty recipient list.
			if (!Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
				LogUtil.log(new Exception("Incorrect mail address: " + s));
				continue;
			}

			receivers.add(s);
		}

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receivers.toArray(new String[receivers.size()]));
        
        // Body text is attached only when non-empty.
        if (!TextUtils.isEmpty(text)) {
        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        }
        
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.Select)));
	}
}
