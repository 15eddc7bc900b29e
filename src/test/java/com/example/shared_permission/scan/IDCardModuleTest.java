/*
 * Robolectric tests of IDCardModule's gallery and camera flows. Each flow ends in an
 * idCardResultEvent: isOperation "Y" comes with resultData, a JSON string whose fields each hold
 * "words", and "N" means the user backed out or was refused. setUp gives the host's recognizer a
 * key and secret with "@ocr" and initializes the module with the same pair. "@pick" supplies the
 * chosen or photographed file, and awaitEvent waits for a given number of events. A failed
 * recognition shows the failure toast instead of an event.
 */
package com.example.shared_permission.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.host.UniHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IDCardModuleTest {

    private static final String EVENT = "event idCardResultEvent";

    private UniHost host;

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        // The module's pair must match the host's for recognition to succeed; a different secret
        // leads to the failure toast.
        host.call("@ocr test-key test-secret");
        host.call("IDCardModule.initIDCardScan \"test-key\",\"test-secret\"");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private JSONObject awaitEvent(int count) throws Exception {
        // Waits until at least count events exist, so the second pick is not satisfied by the
        // first event.
        host.settle(() -> host.output.stream().filter(line -> line.startsWith(EVENT)).count() >= count);
        return host.last(EVENT);
    }

    private String words(JSONObject event, String name) {
        // resultData is itself a JSON string and is parsed again before reading a field's "words".
        return JSON.parseObject(event.getString("resultData")).getJSONObject(name).getString("words");
    }

    @Test
    public void picturesFromTheGalleryAreRecognizedEachByItsOwnWords() throws Exception {
        host.call("@grant android.permission.READ_EXTERNAL_STORAGE");
        host.call("IDCardModule.pictureSelected");
        host.call("@pick example/cards/front.jpg");
        JSONObject front = awaitEvent(1);
        assertEquals("Y", front.getString("isOperation"));
        assertEquals("张三", words(front, "姓名"));

        host.call("IDCardModule.pictureSelected");
        host.call("@pick example/cards/back.jpg");
        JSONObject back = awaitEvent(2);
        assertEquals("北京市公安局东城分局", words(back, "签发机关"));
    }

    @Test
    public void theGalleryWaitsForTheStoragePermission() throws Exception {
        host.call("IDCardModule.pictureSelected");
        // Without the storage permission the call only requests it, with code 0. After "@allow" a
        // second call is needed to open the picker.
        assertTrue(host.output.get(host.output.size() - 1).startsWith("permission request 0 android.permission.READ_EXTERNAL_STORAGE"));
        host.call("@allow");
        host.call("IDCardModule.pictureSelected");
        assertTrue(host.output.get(host.output.size() - 1).contains("android.intent.action.PICK"));
    }

    @Test
    public void aWrongSecretEndsInTheToastAndNoEvent() throws Exception {
        host.call("IDCardModule.initIDCardScan \"test-key\",\"wrong\"");
        host.call("@grant android.permission.READ_EXTERNAL_STORAGE");
        host.call("IDCardModule.pictureSelected");
        host.call("@pick example/cards/front.jpg");
        // Waits until a toast is the last line, then checks that no event was sent at all.
        host.settle(() -> host.output.get(host.output.size() - 1).startsWith("toast"));
        assertEquals("toast 识别失败，请重新识别", host.output.get(host.output.size() - 1));
        assertNull(host.last(EVENT));
    }

    @Test
    public void aPickedPictureWithoutAFilePathEndsInTheToast() throws Exception {
        // A provider that gives no data column, as FileProvider does.
        File card = new File(host.application.getFilesDir(), "card.jpg");
        Files.copy(new File("example/cards/front.jpg").toPath(), card.toPath());
        Intent picked = new Intent().setData(FileProvider.getUriForFile(host.application, "com.example.shared_permission.fileprovider", card));
        // Request code 100 is fed straight to the module as a gallery result, bypassing the
        // picker.
        host.modules.get("IDCardModule").onActivityResult(100, Activity.RESULT_OK, picked);
        host.settle(() -> host.output.stream().anyMatch(line -> line.startsWith("toast")));
        assertEquals("toast 识别失败，请重新识别", host.output.get(host.output.size() - 1));
        // The loading dialog must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCancelledPickAnswersN() throws Exception {
        host.call("@grant android.permission.READ_EXTERNAL_STORAGE");
        host.call("IDCardModule.pictureSelected");
        host.call("@cancel");
        // A cancelled pick answers "N" rather than staying silent.
        assertEquals("N", host.last(EVENT).getString("isOperation"));
    }

    @Test
    public void theScanRecognizesThePhotoOfTheCamera() throws Exception {
        host.call("IDCardModule.startIDCardFrontPage");
        // "@allow" grants the camera, and "@pick" then serves as the photo the camera app saved.
        host.call("@allow");
        host.call("@pick example/cards/front.jpg");
        JSONObject event = awaitEvent(1);
        assertEquals("Y", event.getString("isOperation"));
        assertEquals("110101199001011234", words(event, "公民身份号码"));
        // The scan activity must have finished, leaving no activity open.
        assertTrue(host.activities.isEmpty());
    }

    @Test
    public void backingOutOfTheScanAnswersN() throws Exception {
        // Granted beforehand, so the scan goes straight to the camera, where "@cancel" backs out.
        host.call("@grant android.permission.CAMERA");
        host.call("IDCardModule.startIDCardBackPage");
        host.call("@cancel");
        assertEquals("N", host.last(EVENT).getString("isOperation"));
    }

    @Test
    public void aDeniedCameraEndsTheScan() throws Exception {
        host.call("IDCardModule.startIDCardFrontPage");
        host.call("@deny");
        assertEquals("N", host.last(EVENT).getString("isOperation"));
    }

    @Test
    public void aPictureWithoutACardIsAnError() throws Exception {
        File plain = File.createTempFile("plain", ".jpg");
        byte[] card = Files.readAllBytes(new File("example/cards/front.jpg").toPath());
        // The two bytes after the segment marker that follows the JPEG start give its length,
        // big-endian; that length counts itself but not the marker.
        int commentLength = ((card[4] & 0xFF) << 8) | (card[5] & 0xFF);
        // With a length of 20, bytes 2 to 23 are dropped and copying resumes at byte 24, so the
        // picture shrinks by 22 bytes.
        byte[] stripped = new byte[card.length - 2 - commentLength];
        System.arraycopy(card, 0, stripped, 0, 2);
        System.arraycopy(card, 4 + commentLength, stripped, 2, stripped.length - 2);
        Files.write(plain.toPath(), stripped);
        assertEquals("error", IDCardRecognizeManager.getInstance().getUserInfo(plain.getPath()));
        // A file that does not exist also yields "error".
        assertEquals("error", IDCardRecognizeManager.getInstance().getUserInfo("missing.jpg"));
    }
}
