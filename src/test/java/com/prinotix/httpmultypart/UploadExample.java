/*
 * Runs HttpMultyPart by hand against a real upload address, one image at a time. It asserts
 * nothing and only prints each outcome.
 */
package com.prinotix.httpmultypart;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.MediaStoreProvider;

/**
 * The library hosted here: uploads each of -Dimages (image file paths, put in the media store
 * stand-in and handed on as a gallery's content Uri, or Uris as they stand) with -Dcookie to
 * -Dhttpmultypart.uploadUrl, and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    private static final int SUCCESS = 1;
    private static final int ERROR = 2;

    @Test
    public void upload() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        HandlerThread thread = new HandlerThread("answers");
        thread.start();
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // Each answer becomes a line of text, "success" or "error" followed by the Bundle's
        // contents.
        Handler handler = new Handler(thread.getLooper(),
                msg -> answers.add((msg.what == SUCCESS ? "success " : "error ") + msg.getData()));

        // Without -Dimages, split gives one empty item, which has no scheme and is inserted as a
        // path.
        for (String item : System.getProperty("images", "").split(",")) {
            Uri uri = Uri.parse(item);
            if (uri.getScheme() == null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, new File(item).getAbsolutePath());
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            new HttpMultyPart(context, handler).init(uri, System.getProperty("cookie"), SUCCESS, ERROR);
            // The loop waits for each answer before starting the next upload. An answer later than
            // 30 s stays queued and is printed against the next item.
            String answer = answers.poll(30, TimeUnit.SECONDS);
            System.out.println(item + " (" + uri + "): " + (answer == null ? "no answer within 30 s" : answer));
        }
        thread.quit();
    }
}
