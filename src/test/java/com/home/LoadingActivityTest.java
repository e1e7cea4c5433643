/*
 * Drives LoadingActivity end to end under Robolectric. Each test launches it through the
 * manifest's launcher intent and feeds it saved lamps, scan results, and Bluetooth and permission
 * events. It then checks the list rows, stored preferences, started activities and advertised
 * packets. Advertising runs off the main thread, so tests advance the main looper with idle and
 * then poll the packets that RecordingAdvertiser collects. setUp empties that list, so packet
 * numbers count from one in each test. Expected packets are rebuilt from the MAC bytes the app
 * stored.
 */
package com.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.common.uitl.SharePersistent;
import com.home.ledble.activity.line.LineMode;
import com.home.ledble.activity.main.MainActivity_LINE;
import com.home.ledble.activity.other.PrivacyPolicyActivity;
import com.home.ledble.base.LedBleApplication;
import com.home.ledble.service.BluetoothLeServiceSingle;
import com.home.ledble.widget.effects.NiftyDialogBuilder;
import com.ledlamp.R;
import com.timer.sql.MyDataBaseLINE;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shadow config puts RecordingAdvertiser in place of every BluetoothLeAdvertiser, so each
 * advertisement the activity starts is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAdvertiser.class)
public class LoadingActivityTest {

    /**
     * Command part of the packet that every refresh round advertises; packet() wraps it into the
     * full expected packet.
     */
    private static final String REFRESH = "AA00FFFFFFFFFFFFAF";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests treat this adapter as off until they call enable, as
     * bluetoothOffAsksToEnableItAndScansOnceItIsOn relies on.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // Each test has a new app data folder: the database singleton must open it anew.
        ReflectionHelpers.setStaticField(MyDataBaseLINE.class, "instance", null);
        // The list is static and shared by all tests, so without clearing, awaitPacket(1) would
        // see an earlier test's packet.
        RecordingAdvertiser.packets.clear();
        // Every test but withoutBluetoothLeTheAppEnds needs LE present, or launch would end the
        // app before anything else runs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The host's part: bindService hands over the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeServiceSingle.class),
                Robolectric.setupService(BluetoothLeServiceSingle.class).onBind(null));
    }

    /** Starts the launcher activity that the manifest names. */
    private LoadingActivity launch() {
        // Going through the manifest also proves LoadingActivity is the declared launcher, which
        // the next line asserts.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() carries the activity through create, start and resume, so it shows its dialog,
        // toast and list before any assertion.
        return Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
    }

    /**
     * Scanning starts only when both conditions hold; tests that leave one out check the enable
     * request or the permission request instead.
     */
    private void bluetoothOnAndLocationGranted() {
        adapter.enable();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void saveLamp(String typeCode, String lampNumber) {
        // Worked example: saveLamp("34", "0107") stores the title "34 - 0107" and "07" from
        // substring(2), which tappingALampOpensItAndRemembersIt reads back as flag bit 7.
        MyDataBaseLINE.getInstance(app).insert("Line", typeCode + " - " + lampNumber, lampNumber.substring(2), "TRUE",
                typeCode, "1", "2", "3", "4", "5", "6");
    }

    private void saveTwoLamps() {
        saveLamp("12", "0003");
        saveLamp("34", "0107");
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // span, such as the activity's delayed refresh rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the advertising thread to send its packet; returns the packet in hex. */
    private static String awaitPacket(int count) throws InterruptedException {
        // Polls for at most 500 × 10 ms, five seconds in all. If the packet never arrives, get
        // below throws, and the test fails there.
        for (int i = 0; i < 500 && RecordingAdvertiser.packets.size() < count; i++) {
            Thread.sleep(10);
        }
        StringBuilder hex = new StringBuilder();
        // count is one-based: awaitPacket(9) returns the ninth recorded packet.
        for (byte b : RecordingAdvertiser.packets.get(count - 1)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** The whole packet: FF FF, the app's six MAC bytes, 01, the command, FF. */
    private String packet(String command) {
        StringBuilder hex = new StringBuilder("FFFF");
        // The stored value holds six single hex digits joined by commas, per the pattern checked
        // in the first test. Each is widened to two digits, so "a" becomes "0A".
        for (String mac : SharePersistent.getPerference(app, "kMacsKey").split(",")) {
            hex.append(String.format("%02X", Integer.parseInt(mac, 16)));
        }
        return hex.append("01").append(command).append("FF").toString();
    }

    /** Runs the refresh's rounds from firstRound to the eighth, waiting for each round's packet. */
    private void runRefreshRounds(int firstRound) throws InterruptedException {
        for (int round = firstRound; round <= 8; round++) {
            // The first round falls due 100 ms after its trigger and each later one 1500 ms after
            // the previous one. After round 8, eight packets are recorded, so a test's next packet
            // is number 9.
            idle(round == 1 ? 100 : 1500);
            awaitPacket(round);
        }
    }

    private TextView row(LoadingActivity activity, int position) {
        // Builds a fresh row view from the adapter, so text and colour reflect the adapter's
        // current state rather than any laid-out child.
        return (TextView) activity.list_view.getAdapter().getView(position, null, activity.list_view);
    }

    private List<ScanCallback> scans() {
        // Copies the scanner shadow's callbacks, so the size shows how many scans the activity has
        // started.
        return new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
    }

    private static ScanResult lampResult(BluetoothDevice device, int typeCode, int flagHigh, int flagBit) {
        // Places typeCode, flagHigh and flagBit in the record;
        // scannedLampsAreListedAndSavedOrTurnBlue shows 0x34, 0x01, 0x07 being read back as app
        // string "34" and flag bit "07".
        byte[] record = {0x02, 0x01, 0x06, 0x0F, (byte) 0xFF, 0x4C, 0x00, (byte) 0xAB, 0x00, (byte) typeCode,
                0x00, 0x00, 0x00, (byte) flagHigh, (byte) flagBit, 0x00, 0x00, 0x00, (byte) 0xBF};
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
    }

    @Test
    public void launchShowsSavedLampsGreyAndKeepsItsMacBytes() {
        saveTwoLamps();
        LoadingActivity activity = launch();

        // Saved lamps are listed on launch, before any scan, and every row stays grey until a scan
        // finds its lamp.
        assertEquals(2, activity.list_view.getCount());
        assertEquals("- 34 - 0107", row(activity, 1).getText().toString());
        int gray = app.getResources().getColor(R.color.gray);
        assertEquals(gray, row(activity, 0).getCurrentTextColor());
        assertEquals(gray, row(activity, 1).getCurrentTextColor());
        assertEquals(app.getString(R.string.msg_sending_online), ShadowToast.getTextOfLatestToast());
        // Exactly one connection shows that launch binds the service that setUp registered.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // The MAC bytes are generated on the first launch. The second launch must reuse them, so
        // packets keep the same address across launches.
        String macs = SharePersistent.getPerference(app, "kMacsKey");
        assertTrue(macs.matches("[0-9a-f](,[0-9a-f]){5}"));
        launch();
        assertEquals(macs, SharePersistent.getPerference(app, "kMacsKey"));
    }

    @Test
    public void launchAfterALampWasOpenedOpensItsControlScreen() {
        // With kJumpFlag set, launch skips the list and starts MainActivity_LINE, which takes its
        // title from kAppStr; no toast is shown on this path.
        SharePersistent.saveBoolean(app, LoadingActivity.kJumpFlag, true);
        SharePersistent.savePerference(app, LoadingActivity.kAppStr, "34");
        Intent next = shadowOf(launch()).getNextStartedActivity();

        MainActivity_LINE line = Robolectric.buildActivity(MainActivity_LINE.class, next).setup().get();
        assertEquals("34", ((TextView) line.findViewById(R.id.tvTitle)).getText().toString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutBluetoothLeTheAppEnds() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launch();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ble_not_supported)));
        // A missing LE feature gets a toast and then kills the app's own process rather than
        // merely finishing the activity.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void agreeingToThePrivacyDialogIsAskedOnce() {
        launch();
        NiftyDialogBuilder dialog = (NiftyDialogBuilder) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.getContentView().findViewById(R.id.span_builder);
        assertEquals(app.getString(R.string.privacy_policy_content), content.getText().toString());

        // button2 is the agree button. It dismisses the dialog and stores AGREE = true, and the
        // second launch then opens no new dialog, so the latest dialog is still this one.
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("AgreeAPPPolicy", 0).getBoolean("AGREE", false));
        launch();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void policyLinksOpenTheirPages() {
        LoadingActivity activity = launch();
        NiftyDialogBuilder dialog = (NiftyDialogBuilder) ShadowDialog.getLatestDialog();
        TextView content = dialog.getContentView().findViewById(R.id.span_builder);
        Spanned text = (Spanned) content.getText();
        String[] words = {"Service Agreement", "Privacy Policy"};
        String[] scenes = {"ServiceAgreement", "PricavyPolicy"};
        int[] pages = {R.string.service_agreement_text, R.string.privacy_policy_text};

        // Spans come back in text order, which is why the expected words, scenes and pages line up
        // by index.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (int i = 0; i < links.length; i++) {
            assertEquals(words[i], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i]))
                    .toString().trim());
            links[i].onClick(content);
            // Each link starts PrivacyPolicyActivity with a scene extra, and that page shows the
            // text matching the scene.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(scenes[i], intent.getStringExtra("scene"));
            PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
            assertEquals(app.getString(pages[i]),
                    ((TextView) page.findViewById(R.id.span_builder)).getText().toString());
        }
    }

    @Test
    public void refreshAdvertisesThePairingPacketAndScansOnlyWhenNoneRuns() throws InterruptedException {
        bluetoothOnAndLocationGranted();
        LoadingActivity activity = launch();
        idle(100);
        assertEquals(packet(REFRESH), awaitPacket(1));
        // This click comes while the rounds still run, and the toast count is then one. After all
        // eight rounds and the extra 1500 ms, the count is two, and a ninth REFRESH packet
        // follows.
        activity.ivRefresh.performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        runRefreshRounds(2);
        idle(1500);

        activity.ivRefresh.performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        idle(100);
        assertEquals(packet(REFRESH), awaitPacket(9));
        // Still one scan after the second refresh: a refresh starts no new scan while one is
        // running.
        assertEquals(1, scans().size());
    }

    @Test
    public void scannedLampsAreListedAndSavedOrTurnBlue() throws InterruptedException {
        saveLamp("12", "0003");
        bluetoothOnAndLocationGranted();
        LoadingActivity activity = launch();
        idle(100);
        awaitPacket(1);
        ScanCallback scan = scans().get(0);
        // known matches the saved lamp 12/0003, while found carries a type and flag that nothing
        // saved has.
        BluetoothDevice known = adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:02");

        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, lampResult(known, 0x12, 0x00, 0x03));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, lampResult(found, 0x34, 0x01, 0x07));
        // A record with only the company id and no payload is ignored, so the list stays at two
        // rows.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(found,
                ScanRecord.parseFromBytes(new byte[]{0x02, 0x01, 0x06, 0x03, (byte) 0xFF, 0x4C, 0x00}), -50, 0));

        int blue = app.getResources().getColor(R.color.blue);
        assertEquals(2, activity.list_view.getCount());
        // Seeing the saved lamp turns its grey row blue, and the new lamp is added as a blue row
        // and inserted into the database.
        assertEquals(blue, row(activity, 0).getCurrentTextColor());
        assertEquals("- 34 - 0107", row(activity, 1).getText().toString());
        assertEquals(blue, row(activity, 1).getCurrentTextColor());
        List<LineMode> saved = MyDataBaseLINE.getInstance(app).query("Line");
        assertEquals(2, saved.size());
        assertEquals("07", saved.get(1).getFlagBit());
        assertEquals("34", saved.get(1).getAppStr());
        assertTrue(LedBleApplication.getApp().getBleDevices().contains(known));
        assertTrue(LedBleApplication.getApp().getBleDevices().contains(found));
    }

    @Test
    public void tappingALampOpensItAndRemembersIt() {
        saveTwoLamps();
        LoadingActivity activity = launch();
        // Position 1 is the second saved lamp, "34 - 0107".
        activity.list_view.performItemClick(null, 1, 1);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_LINE.class.getName(), next.getComponent().getClassName());
        assertEquals("34 - 0107", ((LineMode) next.getSerializableExtra("LineMode")).getTitle());
        // These are the keys launchAfterALampWasOpenedOpensItsControlScreen sets, so the next
        // launch reopens this lamp directly.
        assertTrue(SharePersistent.getBoolean(app, LoadingActivity.kJumpFlag));
        assertEquals(0x07, SharePersistent.getInt(app, "kFlagBit"));
        assertEquals("34", SharePersistent.getPerference(app, LoadingActivity.kAppStr));
    }

    @Test
    public void deletingALampRemovesItAndAdvertisesUnbindThreeTimes() throws InterruptedException {
        saveTwoLamps();
        LoadingActivity activity = launch();
        // The eight refresh rounds must finish first, so the delete's packets are numbered 9 to
        // 11.
        runRefreshRounds(1);
        activity.list_view.getOnItemLongClickListener().onItemLongClick(activity.list_view, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the delete that the confirm button posted before the list and database are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.list_view.getCount());
        List<LineMode> saved = MyDataBaseLINE.getInstance(app).query("Line");
        assertEquals(1, saved.size());
        assertEquals("34 - 0107", saved.get(0).getTitle());
        for (int round = 1; round <= 3; round++) {
            idle(round == 1 ? 100 : 1500);
            assertEquals(packet("AA0000FFFFFFFF03AF"), awaitPacket(8 + round));
        }
        // Three more seconds with no packet show that the delete advertises exactly three times.
        idle(3000);
        Thread.sleep(100);
        assertEquals(11, RecordingAdvertiser.packets.size());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndScansOnceItIsOn() throws InterruptedException {
        LoadingActivity activity = launch();
        idle(100);
        // Launch advertises even with Bluetooth off, but it only requests enabling and starts no
        // scan.
        awaitPacket(1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(scans().isEmpty());

        bluetoothOnAndLocationGranted();
        // Only a RESULT_OK reply, with the adapter now on and location granted, starts the scan.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, scans().size());
    }

    @Test
    public void bluetoothTurningOnScans() {
        launch();
        bluetoothOnAndLocationGranted();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Delivers the broadcast, so the receiver's scan starts before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scans().size());
    }

    @Test
    public void scanWithoutLocationAsksForItAndAGrantScans() throws InterruptedException {
        adapter.enable();
        LoadingActivity activity = launch();
        idle(100);
        awaitPacket(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertTrue(scans().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is missing, so the activity requests it and waits; the granted result resumes
        // the scan.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, scans().size());
    }

    @Test
    public void locationRationaleAsksThroughTheAccessDialog() throws InterruptedException {
        adapter.enable();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        LoadingActivity activity = launch();
        idle(100);
        awaitPacket(1);
        // When a rationale is due, the activity shows the access dialog instead of requesting the
        // permission directly.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        NiftyDialogBuilder dialog = (NiftyDialogBuilder) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.access_request),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The permission is never granted here, so a later refresh meets the rationale case again
        // and shows a new access dialog.
        runRefreshRounds(2);
        activity.ivRefresh.performClick();
        idle(100);
        awaitPacket(9);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void controlScreenSendsItsCommandsToTheChosenLamp() throws InterruptedException {
        saveTwoLamps();
        LoadingActivity activity = launch();
        runRefreshRounds(1);
        activity.list_view.performItemClick(null, 1, 1);
        MainActivity_LINE line = Robolectric.buildActivity(MainActivity_LINE.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("34 - 0107", ((TextView) line.findViewById(R.id.tvTitle)).getText().toString());
        ((NumberPicker) line.findViewById(R.id.npMode)).setValue(5);
        ((NumberPicker) line.findViewById(R.id.npTimer)).setValue(30);

        line.findViewById(R.id.btnMode).performClick();
        // The control screen's packets follow the eight refresh rounds and end with the chosen
        // lamp's flag bits, as the 07 of lamp 0107 shows.
        assertEquals(packet("600905FFFFFFFF070F"), awaitPacket(9));
        line.findViewById(R.id.btnTimer).performClick();
        assertEquals(packet("6009051EFFFFFF070F"), awaitPacket(10));
        line.findViewById(R.id.btnAuxiliary).performClick();
        assertEquals(packet("600805FFFFFFFF070F"), awaitPacket(11));
    }
}
