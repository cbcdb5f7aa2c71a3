/*
 * Robolectric tests that drive HttpMultyPart against a local JDK HttpServer wrapping UploadServer,
 * with MediaStoreProvider standing in for the media store. Each test writes pictures of random
 * pixels, inserts their paths into the media store, and passes a Uri and cookie to init. The
 * library's answer arrives as a Message on a HandlerThread's looper, which copies it into a queue.
 * The upload helper polls that queue. The helper sets the upload URL property first, so it only
 * works after setUp has started the server. The checks read the server's saved JPEGs and the
 * answer's Bundle.
 */
package com.prinotix.httpmultypart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.MediaStoreProvider;
import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class HttpMultyPartTest {
    /**
     * These are the Message.what codes handed to init; upload() checks that the answer carries the
     * expected one.
     */
    private static final int SUCCESS = 1;
    private static final int ERROR = 2;
    /**
     * uploadsAPickedPicture expects the server to receive exactly this value as the Cookie header.
     */
    private static final String COOKIE = "JSESSIONID=1";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Message> answers = new LinkedBlockingQueue<>();
    private final List<String> cookies = new ArrayList<>();
    private HandlerThread thread;
    private Handler handler;
    private HttpServer server;
    private File saved;

    @Before
    public void setUp() throws IOException {
        // The provider must be registered under authority "media" before insert() or any upload
        // resolves a content Uri.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        thread = new HandlerThread("answers");
        thread.start();
        // The answer is copied because the Looper recycles the Message after the callback returns,
        // which would clear what and data before the test reads them.
        handler = new Handler(thread.getLooper(), msg -> answers.add(Message.obtain(msg)));
        saved = temp.newFolder("saved");
        UploadServer upload = new UploadServer(saved);
        // Port 0 lets the system choose a free port, which upload() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(UploadServer.PATH, exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            upload.handle(exchange);
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        thread.quit();
    }

    @Test
    public void encodersGiveTheBitmapAsJpegAndItsBase64() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        HttpMultyPart part = new HttpMultyPart(context, handler);

        // The test expects JPEG bytes that decode to the same 40x30 size, and expects
        // bitMapToString to equal their Base64 with DEFAULT flags.
        byte[] jpeg = part.bitMapToByteArray(bitmap);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
        assertEquals(Base64.encodeToString(jpeg, Base64.DEFAULT), part.bitMapToString(bitmap));
    }

    @Test
    public void uploadsAPickedPicture() throws Exception {
        Bundle answer = upload(insert(picture("picture.png", 64, 48)), COOKIE, UploadServer.PATH, SUCCESS);

        File[] files = saved.listFiles();
        assertEquals(1, files.length);
        // The server chooses the saved name and writes it before the | in its script line, so
        // imageName must come from the answer, while response1 still holds the real name after the
        // |.
        assertEquals(files[0].getName(), answer.getString("imageName"));
        assertTrue(answer.getString("response1").contains("|picture.png\""));
        assertEquals(List.of(COOKIE), cookies);
        assertSize(files[0], 64, 48);
    }

    @Test
    public void documentAndFileUrisUploadToo() throws Exception {
        // Inserting another picture first gives the real one _id 2, so reading the wrong row would
        // show up in assertSize as 8x8.
        insert(picture("other.png", 8, 8));
        File picture = picture("picture.png", 64, 48);
        // This is a documents-provider Uri whose document id is image:<_id>, with the colon
        // escaped as %3A.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A"
                + insert(picture).getLastPathSegment());

        upload(document, COOKIE, UploadServer.PATH, SUCCESS);
        upload(Uri.fromFile(picture), COOKIE, UploadServer.PATH, SUCCESS);
        assertEquals(2, saved.listFiles().length);
        for (File file : saved.listFiles()) {
            assertSize(file, 64, 48);
        }
    }

    /**
     * Worked numbers: 1200x1200 halves to 600x600, which fits. 2400x500 halves to 1200x250, still
     * wider than 1080, so it scales by 1080/1200 = 0.9 to 1080x225.
     */
    @Test
    public void fileOf3MiBOrMoreIsHalvedAndFitsIn1080x1920KeepingItsShape() throws Exception {
        File square = picture("square.png", 1200, 1200);
        // At 3 bytes or more per random pixel, 1200x1200 gives at least 4,320,000 bytes, above 3
        // MiB (3,145,728 bytes).
        assertTrue(square.length() >= 3 * 1024 * 1024);
        upload(insert(square), COOKIE, UploadServer.PATH, SUCCESS);
        assertSize(saved.listFiles()[0], 600, 600);

        saved.listFiles()[0].delete();
        File landscape = picture("landscape.png", 2400, 500);
        assertTrue(landscape.length() >= 3 * 1024 * 1024);
        upload(insert(landscape), COOKIE, UploadServer.PATH, SUCCESS);
        assertSize(saved.listFiles()[0], 1080, 225);
    }

    @Test
    public void errorKeys() throws Exception {
        // No row has _id 99, so this Uri names no picture.
        Uri missing = Uri.parse("content://media/external/images/media/99");
        assertEquals("100", upload(missing, COOKIE, UploadServer.PATH, ERROR).getString("errorkey"));
        Uri picture = insert(picture("picture.png", 64, 48));
        // The server has no handler for this path.
        assertEquals("101", upload(picture, COOKIE, "/other.do", ERROR).getString("errorkey"));
        // An empty cookie makes UploadServer answer with its login page instead of the script
        // lines.
        assertEquals("102", upload(picture, "", UploadServer.PATH, ERROR).getString("errorkey"));
        server.stop(0);
        assertEquals("103", upload(picture, COOKIE, UploadServer.PATH, ERROR).getString("errorkey"));
    }

    /**
     * The helper runs one upload and returns the answer's Bundle after checking its what. If no
     * answer comes within 30 s, poll gives null and the test fails.
     */
    private Bundle upload(Uri uri, String cookie, String path, int what) throws InterruptedException {
        // The property is set before each HttpMultyPart is made, pointing at this server's port
        // and the given path.
        System.setProperty("httpmultypart.uploadUrl", "http://localhost:" + server.getAddress().getPort() + path);
        new HttpMultyPart(context, handler).init(uri, cookie, SUCCESS, ERROR);
        Message answer = answers.poll(30, TimeUnit.SECONDS);
        assertEquals(what, answer.what);
        return answer.getData();
    }

    /** A PNG of random pixels, which PNG can't shrink. */
    private File picture(String name, int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // The fixed seed gives the same pixels, and so the same file size, on every run;
            // OR-ing 0xFF000000 makes every pixel opaque.
            pixels[i] = 0xFF000000 | random.nextInt();
        }
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Uri insert(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // Stores the path in the _data column and returns the provider's Uri ending in the new
        // _id.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void assertSize(File jpeg, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }
}
