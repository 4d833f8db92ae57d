/*
 * Exercises media in the anna and ben chat: sending an image, a video, a file and a voice message;
 * downloading a file ben sends; refusing an unknown type and an oversized file; and how the upload
 * link is built. Picker results are played by registering content URIs on the shadow
 * ContentResolver, so each pick resolves to bytes the test controls. ben, a ChatPeer session,
 * receives each chat:message and downloads the upload so its bytes can be compared. setUp starts
 * the host and puts ben in the room. openChat grants permissions, signs anna in and waits for the
 * chat history, and runs only in tests that drive the screen.
 */
package io.summa.coligo.softphone;

import static io.summa.coligo.softphone.ChatScreens.ANNA_BEN_CHAT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.drive.DriveLinkResponse;
import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.MainActivity;

/**
 * Media sent from the app is uploaded to the stand-in's HTTP server and then sent; ben (a
 * second session) downloads it, and a file ben sends is downloaded by the app. The test plays the
 * system pickers, the content providers and the microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatMediaTest {

    private AppHost host;
    private ChatPeer ben;
    /**
     * Set only by openChat; the upload link test never assigns it.
     */
    private ChatActivity chat;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        ben = ChatPeer.signIn(host.server.port(), "ben", "ben-pass");
        ben.openRoom(ANNA_BEN_CHAT);
    }

    private void openChat() {
        // Camera, microphone and storage are granted before sign-in so no media path waits on a
        // prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = host.signIn("anna", "anna-pass");
        chat = ChatScreens.openFromRoster(main, "Ben Keller");
        ChatScreens.await(chat, "the chat", () -> ChatScreens.shows(chat, "Thursday morning."));
    }

    @After
    public void tearDown() {
        ben.close();
        host.stop();
    }

    @Test
    public void sendsAnImageAVideoAVoiceMessageAndAFile() throws Exception {
        openChat();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64×48 PNG; the message reports image/jpeg, so only the length is compared with the
        // size the message states, not the bytes.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        JsonNode image = pick("Image from gallery", "content://media/external/images/media/7", png.toByteArray(), "image");
        assertEquals("image/jpeg", image.at("/content/data/message_data/type").asText());
        // download returns an array whose first element holds the downloaded bytes and whose
        // second contains the file name.
        byte[] imageBytes = (byte[]) ben.download(fileId(image))[0];
        assertEquals(image.at("/content/data/message_data/size").asLong(), imageBytes.length);

        // 20000 seeded bytes, which must come back to ben unchanged.
        byte[] video = bytes(20000, 7);
        JsonNode sentVideo = pick("Video from gallery", "content://media/external/video/media/8", video, "video");
        assertEquals("video/mp4", sentVideo.at("/content/data/message_data/type").asText());
        assertArrayEquals(video, (byte[]) ben.download(fileId(sentVideo))[0]);

        byte[] pdf = "%PDF-1.4 minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        // Only a content URI ending in minutes.pdf is given; the message must carry that name and
        // application/pdf.
        JsonNode file = pick("File", "content://com.android.providers.downloads.documents/document/minutes.pdf", pdf, "file");
        assertEquals("minutes.pdf", file.at("/content/data/message_data/filename").asText());
        assertEquals("application/pdf", file.at("/content/data/message_data/type").asText());
        Object[] download = ben.download(fileId(file));
        assertArrayEquals(pdf, (byte[]) download[0]);
        assertTrue(String.valueOf(download[1]), String.valueOf(download[1]).contains("minutes.pdf"));
        ChatScreens.await(chat, "the file bubble", () -> ChatScreens.shows(chat, "minutes.pdf"));

        // Holding the send button with an empty field records; the test plays the microphone.
        View send = chat.findViewById(R.id.mbSend);
        long down = android.os.SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHost.idle();
        // The recording the press just created is the newest file in Music; the test overwrites it
        // with known bytes so ben's download can be compared.
        File recording = newestFile(chat.getExternalFilesDir(Environment.DIRECTORY_MUSIC));
        byte[] voice = bytes(8000, 3);
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(voice);
        }
        // Released 2000 ms after the press, giving a two-second recording.
        send.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 1, 1, 0));
        // Advances the main looper 300 ms so the work after release runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        JsonNode audio = ben.awaitEvent(ChatPeer.ROOM, "chat:message", m -> "audio".equals(type(m)));
        assertEquals("audio/mp4", audio.at("/content/data/message_data/type").asText());
        assertArrayEquals(voice, (byte[]) ben.download(fileId(audio))[0]);
    }

    @Test
    public void downloadsAFileBenSends() throws Exception {
        openChat();
        byte[] agenda = "1. Budget\n2. Hiring\n".getBytes(StandardCharsets.UTF_8);
        // The file is uploaded first; the message then points to it by file_service_id and repeats
        // its size, type and name.
        String fileId = ben.upload("agenda.txt", "text/plain", agenda);
        ben.ok(ben.push(ChatPeer.ROOM, "chat:send", ChatPeer.obj("to", "*", "history", true, "content",
                ChatPeer.obj("type", "message", "data", ChatPeer.obj("local_id", java.util.UUID.randomUUID().toString(),
                        "message_type", "file", "message_data", ChatPeer.obj("text", "", "file_service_id", fileId,
                                "size", agenda.length, "type", "text/plain", "filename", "agenda.txt"))))));
        ChatScreens.await(chat, "ben's file", () -> ChatScreens.shows(chat, "agenda.txt"));
        // Tapping the row's error icon starts the download of ben's file.
        ChatScreens.row(chat, "agenda.txt").findViewById(R.id.ivMediaError).performClick();
        File stored = GridProvider.INSTANCE.obtain(host.app).getFileStorageHelperInternal().getFile("agenda.txt");
        // Both conditions are required: all bytes stored and the row now showing the media icon.
        ChatScreens.await(chat, "the downloaded file", () -> stored.exists() && stored.length() == agenda.length
                && ChatScreens.row(chat, "agenda.txt").findViewById(R.id.ivMedia).getVisibility() == View.VISIBLE);
        assertArrayEquals(agenda, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void refusesAFileOfAnUnknownTypeOrTooLarge() throws Exception {
        openChat();
        // The .xyz extension is what makes the file's type unknown, which must raise the type
        // toast.
        pickOnly("File", "content://com.android.providers.downloads.documents/document/notes.xyz",
                () -> new ByteArrayInputStream(bytes(100, 1)));
        ChatScreens.await(chat, "the type toast", () -> host.app.getString(R.string.chat_media_file_type_not_supported).equals(ShadowToast.getTextOfLatestToast()));

        // Over the size limit: a sparse file handed to the chat as the screen hands a picked one.
        File large = new File(chat.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "archive.zip");
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(large, "rw")) {
            out.setLength(io.summa.coligo.grid.ChatRoomManager.MAX_FILE_SIZE_IN_BITES + 1L);
        }
        // Calls sendFileMessage directly with the path, as the screen would after a pick, so no
        // picker is needed.
        GridProvider.INSTANCE.obtain(host.app).getChatRoomManager().sendFileMessage(large.getAbsolutePath(), "archive.zip", "", null);
        ChatScreens.await(chat, "the size toast", () -> host.app.getString(R.string.chat_media_file_size_not_supported).equals(ShadowToast.getTextOfLatestToast()));
        // No file message may reach ben after either refusal.
        assertEquals(null, ben.event(ChatPeer.ROOM, "chat:message", m -> "file".equals(type(m))));
    }

    /**
     * The upload link is its parts joined with nothing between them, as the SDK reads the reply;
     * the stand-in's parts carry their own separators, and its token is good for one upload.
     */
    @Test
    public void uploadLinkIsItsPartsJoinedWithoutSeparators() throws Exception {
        // Asks for an upload link over ben's socket, with no screen involved.
        JsonNode reply = ben.ok(ben.push(ChatPeer.ROOM, "file:get_upload_link", ChatPeer.obj()));
        // Gson reads the reply into DriveLinkResponse, whose id must match the reply's id.
        DriveLinkResponse link = new com.google.gson.Gson().fromJson(reply.toString(), DriveLinkResponse.class);
        assertEquals(reply.get("id").asText(), link.getId());
        String url = link.generateLink();
        // Expected link: localhost on the HTTP port, then /files/upload/, then the token.
        assertEquals("http://localhost:" + host.server.httpPort() + "/files/upload/" + reply.at("/link/token").asText(), url);
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "note.txt", okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), "hello")).build();
        // The same form is posted twice: the first post must get 200 and the second 400, because
        // the token is accepted once.
        try (okhttp3.Response first = client.newCall(new okhttp3.Request.Builder().url(url).post(body).build()).execute();
             okhttp3.Response again = client.newCall(new okhttp3.Request.Builder().url(url).post(body).build()).execute()) {
            assertEquals(200, first.code());
            assertEquals(400, again.code());
        }
    }

    /** Picks the media option, answers the picker with the content and waits for ben to get it. */
    private JsonNode pick(String option, String uri, byte[] content, String messageType) {
        pickOnly(option, uri, () -> new ByteArrayInputStream(content));
        // Waits for the first chat:message whose message_type matches, skipping any others.
        return ben.awaitEvent(ChatPeer.ROOM, "chat:message", m -> messageType.equals(type(m)));
    }

    private void pickOnly(String option, String uri, java.util.function.Supplier<InputStream> content) {
        Uri contentUri = Uri.parse(uri);
        // The supplier creates a new stream on each open, so the app may read the content more
        // than once.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(contentUri, content);
        chat.findViewById(R.id.btnMediaSendButton).performClick();
        ChatScreens.pickInDialog(option);
        ChatScreens.answerPicker(chat, contentUri);
    }

    private static String type(JsonNode message) {
        return message.at("/content/data/message_type").asText();
    }

    private static String fileId(JsonNode message) {
        return message.at("/content/data/message_data/file_service_id").asText();
    }

    /**
     * A fixed seed gives the same bytes for a given size on every run.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new java.util.Random(seed).nextBytes(data);
        return data;
    }

    private static File newestFile(File dir) {
        File newest = null;
        for (File file : dir.listFiles()) {
            // With >=, the later-listed of two files with equal times is chosen; an empty
            // directory gives null.
            if (newest == null || file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }
}
