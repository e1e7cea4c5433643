/*
 * Finds LED lamps over BLE, lists them, and sends them commands by broadcasting BLE advertisements
 * that carry manufacturer data. onCreate may show the privacy dialog, then wires the list clicks.
 * It next calls initBLE, initData and getData, and starts an eight-tick refresh cycle; each tick
 * advertises a refresh command and starts a six-second scan. Every command method writes the nine
 * shared bTmp fields and then calls clickBroadcast, which restarts advertising with a 19-byte
 * payload and stops it after one second. Matching scan records are parsed into LineMode rows,
 * merged by title into the in-memory list and the database, and shown by MyAdapter.
 */
package com.home;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.common.uitl.SharePersistent;
import com.common.uitl.Tool;
import com.githang.statusbar.StatusBarCompat;
import com.home.ledble.activity.line.LineMode;
import com.home.ledble.activity.main.MainActivity_LINE;
import com.home.ledble.activity.other.PrivacyPolicyActivity;
import com.home.ledble.base.LedBleActivity;
import com.home.ledble.base.LedBleApplication;
import com.home.ledble.fragment.service.ServicesFragment;
import com.home.ledble.service.BluetoothLeServiceSingle;
import com.home.ledble.service.MyServiceConenction;
import com.home.ledble.widget.effects.Effectstype;
import com.home.ledble.widget.effects.NiftyDialogBuilder;
import com.ledlamp.R;
import com.timer.sql.MyDataBaseLINE;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LoadingActivity extends LedBleActivity {

    ImageView ivRefresh;
    GridView list_view;

    private BluetoothAdapter mBluetoothAdapter;
    private MyAdapter adapter;
    /**
     * Rows shown by the grid, filled from the database by getData and from scans by reloadData.
     * Click handlers use the clicked position as an index here, which holds because MyAdapter
     * counts and reads this same list.
     */
    private List<LineMode> list = new ArrayList<>();

    /**
     * Request code for the system prompt that turns Bluetooth on; onActivityResult matches on it.
     */
    private int OPEN_BLE = 0x14D;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 223;

    private BluetoothManager bluetoothManager;
    private BluetoothLeServiceSingle mBluetoothLeService;
    private MyServiceConenction myServiceConenction;

    private AdvertiseSettings.Builder mSettingsbuilder;
    private AdvertiseData.Builder mDataBuilder;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    /**
     * Six hex-digit strings, each from 0 to f when generated by initData, persisted comma-joined
     * under kMacsKey. startBLEBroadcast parses them into payload bytes 2 to 7, and each scanned
     * LineMode gets a copy of them.
     */
    private String mac1 = "", mac2 = "", mac3 = "", mac4 = "", mac5 = "", mac6 = "";

    /**
     * Only mstopBroadcastHandler and refreshHandler are created in this class; stopBLEBroadcast
     * still clears mstopSlideBroadcastHandler if it is set.
     */
    private Handler mstopBroadcastHandler, mstopSlideBroadcastHandler, refreshHandler;
    private Runnable mstopBroadcastRunnable, mstopSlideBroadcastRunnable, refreshRunnable;

    /**
     * Nine command bytes placed at payload indices 9 to 17 by startBLEBroadcast. Each command
     * method overwrites all nine just before calling clickBroadcast, so the last command to run
     * decides what is sent.
     */
    private int bTmp1 = 0x00, bTmp2 = 0x00, bTmp3 = 0x00,
            bTmp4 = 0x00, bTmp5 = 0x00, bTmp6 = 0x00,
            bTmp7 = 0x00, bTmp8 = 0x00, bTmp9 = 0x00;

    private MyDataBaseLINE myDataBase;
    private BluetoothLeScanner bleScanner;
    /**
     * False while a refresh cycle runs. The refresh button ignores taps until the eighth tick sets
     * it back to true.
     */
    private boolean canRefresh = true;

    /**
     * Set in onCreate and returned by getActivity, so it holds the most recently created instance.
     */
    public static LoadingActivity loadingActivity;

    /**
     * Counts ticks of the current refresh cycle, from 1 to 8, then resets to 0.
     */
    private int interval = 0;
    private static SharedPreferences sp;
    private NiftyDialogBuilder dialogBuilder;
    private Effectstype effect;
    public static String kJumpFlag = "JumpFlag";
    public static String kAppStr = "kAppStr";
    private static String kMacsKey = "kMacsKey";
    private static String kFlagBit = "kFlagBit";
    /**
     * Target byte sent as bTmp8 by refresh and mode commands. initData and the refresh button set
     * it to 0xFF. A list click, each parsed scan result, and the auto-jump in onCreate all
     * overwrite it.
     */
    private int flagBit = 0x00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.white),
                true);
        setContentView(R.layout.activity_loading);
        loadingActivity = this;
        // Private preferences holding the AGREE flag, which the two privacy dialog buttons write.
        sp = getSharedPreferences("AgreeAPPPolicy", Context.MODE_PRIVATE);
        boolean agree = sp.getBoolean("AGREE", false);

        // The dialog is only shown on API 23 and up, so older devices never set AGREE.
        if (!agree && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) showPrivacyolicyDialog();

        ivRefresh.setOnClickListener(new MyOnClickListener());
        adapter = new MyAdapter(LoadingActivity.this);
        list_view.setAdapter(adapter);

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LineMode lineMode = list.get(position);
                Intent intent = new Intent(LoadingActivity.this, MainActivity_LINE.class);
                intent.putExtra("LineMode", lineMode);
                startActivity(intent);

                // The flag string is parsed as hex, so "0A" gives 10. The three saved values make
                // the next onCreate skip the list and open MainActivity_LINE straight away.
                flagBit = Integer.parseInt(lineMode.getFlagBit(), 16);
                SharePersistent.saveBoolean(getApplicationContext(), kJumpFlag, true);
                SharePersistent.savePerference(getApplicationContext(), kFlagBit, flagBit);
                SharePersistent.savePerference(getApplicationContext(), kAppStr, lineMode.getAppStr());
            }
        });

        list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final LineMode lineMode = list.get(position);
                AlertDialog.Builder tDialog = new AlertDialog.Builder(LoadingActivity.this);
                tDialog.setTitle(getResources().getString(R.string.delete) + " " + lineMode.getTitle() + " ?");
                tDialog.setPositiveButton(R.string.bind_end,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The row is removed from the database by title, from the list by
                                // its captured position, and from the grid. The query result is
                                // discarded. The lamp's own flag byte, not flagBit, is then sent
                                // three times as an unbind command.
                                myDataBase.delete("title=?", new String[]{lineMode.getTitle()});
                                myDataBase.query("Line");
                                list.remove(position);
                                adapter.notifyDataSetChanged();
                                unbindMacAddress(Integer.parseInt(lineMode.getFlagBit(), 16));
                            }
                        });
                tDialog.setNegativeButton(R.string.cancell_dialog, null)
                        .show();
                return true;
            }
        });

        // initBLE must run before the first refresh tick at 100 ms, because refreshAction needs
        // mBluetoothAdapter. initData must run before getData, because it sets myDataBase.
        this.initBLE();
        initData();

        //加载数据到列表中
        getData();

        timerRefresh();

        // Once a row has been clicked, later launches restore the saved flagBit and open
        // MainActivity_LINE with no LineMode extra. This activity is not finished, so its refresh
        // cycle keeps running underneath.
        if (!SharePersistent.getBoolean(getApplicationContext(), kJumpFlag)) {
            Toast.makeText(LoadingActivity.this, getResources().getString(R.string.msg_sending_online),
                    Toast.LENGTH_SHORT).show();
        } else {
            flagBit = SharePersistent.getInt(getApplicationContext(), kFlagBit);
            Intent intent = new Intent(this, MainActivity_LINE.class);
            startActivity(intent);
        }
    }

    /**
     * Returns null until an instance has been created.
     */
    public static LoadingActivity getActivity() {
        return loadingActivity;
    }

    /**
     * On the first run this makes six random hex digits. For example, draws of 3, 11 and 0 become
     * "3", "b" and "0", and the result is saved as "3,b,0,...". Later runs split that saved string
     * and take its first six parts. flagBit starts as 0xFF here.
     */
    private void initData() {
        flagBit = 0xFF;
        String macsKeyStr = SharePersistent.getPerference(getApplicationContext(), kMacsKey);
        if (macsKeyStr.length() > 0) {
            String[] macsKeysTmp = macsKeyStr.split(",");
            mac1 = macsKeysTmp[0];
            mac2 = macsKeysTmp[1];
            mac3 = macsKeysTmp[2];
            mac4 = macsKeysTmp[3];
            mac5 = macsKeysTmp[4];
            mac6 = macsKeysTmp[5];
        } else {
            mac1 = Integer.toHexString(LoadingActivity.getNum(0x00, 0x10));
            mac2 = Integer.toHexString(LoadingActivity.getNum(0x00, 0x10));
            mac3 = Integer.toHexString(LoadingActivity.getNum(0x00, 0x10));
            mac4 = Integer.toHexString(LoadingActivity.getNum(0x00, 0x10));
            mac5 = Integer.toHexString(LoadingActivity.getNum(0x00, 0x10));
            mac6 = Integer.toHexString(LoadingActivity.getNum(0x00, 0x10));
            SharePersistent.savePerference(getApplicationContext(), kMacsKey,
                    mac1 + "," + mac2 + "," + mac3 + "," + mac4 + "," + mac5 + "," + mac6);
        }

        myDataBase = MyDataBaseLINE.getInstance(this);
    }

    /**
     * Returns a value in [start, end), so (0, 16) gives 0 to 15. If end is not greater than start
     * it returns 0.
     */
    public static int getNum(int start, int end) {
        if (end > start) return (new Random().nextInt(end - start) + start);
        else return 0;
    }

    /**
     * Inflates a new row for every position, without reusing convertView. A row is gray when
     * powerOn equals "FALSE" in any case, and blue for any other value.
     */
    class MyAdapter extends BaseAdapter {
        private Context context = null;

        public MyAdapter(Context context_v) {
            context = context_v;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int item) {
            return list.get(item);
        }

        /**
         * The row position doubles as its id.
         */
        public long getItemId(int id) {
            return id;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View view = LayoutInflater.from(context).inflate(R.layout.item_comment, null, true);
            holder.tvTitle = view.findViewById(R.id.tvTitle);
            holder.tvTitle.setText("- " + list.get(position).getTitle());

            if (list.get(position).getPowerOn().equalsIgnoreCase("FALSE")) {
                holder.tvTitle.setTextColor(getResources().getColor(R.color.gray));
            } else {
                holder.tvTitle.setTextColor(getResources().getColor(R.color.blue));
            }

            view.setTag(holder);

            return view;
        }

        class ViewHolder {
            TextView tvTitle;
        }
    }

    /**
     * The handler and runnable are created once and reused by later calls. Each tick advertises
     * and scans, redraws the grid, and reposts itself after 1500 ms. On the eighth tick,
     * removeCallbacks cancels that repost. Ticks therefore fall at 100, 1600, ..., 10600 ms, which
     * is 100 plus 7 times 1500.
     */
    private void timerRefresh() {
        if (refreshHandler == null)
            refreshHandler = new Handler();

        if (refreshRunnable == null) {
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    interval++;
                    refreshAction();
                    //更新UI
                    adapter.notifyDataSetChanged();
                    refreshHandler.postDelayed(this, 1500);
                    // Set on every tick and reset only on the last, so a refresh tap is accepted
                    // only between cycles.
                    canRefresh = false;
                    if (interval == 8) {
                        interval = 0;
                        canRefresh = true;
                        refreshHandler.removeCallbacks(refreshRunnable);
                    }
                }
            };

        }
        refreshHandler.postDelayed(refreshRunnable, 100);
    }

    /**
     * Uses its own handler, so several unbinds can run at once. The command goes out at 100, 1600
     * and 3100 ms; on the third round removeCallbacks cancels the repost that was just queued.
     */
    private void unbindMacAddress(final int lampFlagBit) {
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            private int rounds = 0;

            @Override
            public void run() {
                rounds++;
                unbindMacAddressAction(lampFlagBit);
                h.postDelayed(this, 1500);
                if (rounds == 3) {
                    h.removeCallbacks(this);
                }
            }
        }, 100);
    }

    /**
     * Every tap plays the scale animation. Only ivRefresh acts: it resets the target to 0xFF,
     * clears dialogBuilder so the location rationale dialog can be built again, and starts a new
     * cycle.
     */
    public class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startAnimation(v);
            switch (v.getId()) {
                case R.id.backTextView://返回
                    break;
                case R.id.ivRefresh:

                    if (canRefresh) {
                        flagBit = 0xFF;
                        dialogBuilder = null;
                        timerRefresh();
                        //刷新成功提示
                        Toast.makeText(LoadingActivity.this, LoadingActivity.this.getResources().getString(R.string.msg_sending_online),
                                Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }
    }

    private void startAnimation(View v) {
        if (this.getApplicationContext() != null) {
            final Animation myAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.layout_scale);
            v.startAnimation(myAnimation);
        }
    }

    /**
     * A pending stop timer means an advertisement is still running, so it is stopped and its timer
     * cancelled before the new command starts. Otherwise startBLEBroadcast would find a non-null
     * advertiser and send nothing. Each command is then advertised for about one second.
     */
    protected void clickBroadcast() {

        if (this.mstopBroadcastHandler != null) {
            this.stopBLEBroadcast();
            this.mstopBroadcastHandler.removeCallbacks(this.mstopBroadcastRunnable);
            this.mstopBroadcastHandler = null;
        }

        this.startBLEBroadcast();
        if (this.mstopBroadcastHandler == null) {
            this.mstopBroadcastHandler = new Handler();
        }

        if (this.mstopBroadcastRunnable == null) {
            this.mstopBroadcastRunnable = new Runnable() {
                @Override
                public void run() {
                    stopBLEBroadcast();
                }
            };
        }

        this.mstopBroadcastHandler.postDelayed(mstopBroadcastRunnable, 1000);
    }

    /**
     * A mac string that is empty sends 0xFF in all six mac bytes. Otherwise each string is parsed
     * as hex, so "b" gives 0x0B. The payload has two 0xFF bytes, six mac bytes, 0x01, bTmp1 to
     * bTmp9, and a final 0xFF, which is 19 bytes in all.
     */
    public void startBLEBroadcast() {

        int mac1Tmp = 0xFF;
        int mac2Tmp = 0xFF;
        int mac3Tmp = 0xFF;
        int mac4Tmp = 0xFF;
        int mac5Tmp = 0xFF;
        int mac6Tmp = 0xFF;

        if (mac1.length() <= 0 || mac2.length() <= 0 || mac3.length() <= 0 ||
                mac4.length() <= 0 || mac5.length() <= 0 || mac6.length() <= 0) {
            mac1Tmp = 0xff;
            mac2Tmp = 0xff;
            mac3Tmp = 0xff;
            mac4Tmp = 0xff;
            mac5Tmp = 0xff;
            mac6Tmp = 0xff;
        } else {
            mac1Tmp = Integer.parseInt(mac1, 16);
            mac2Tmp = Integer.parseInt(mac2, 16);
            mac3Tmp = Integer.parseInt(mac3, 16);
            mac4Tmp = Integer.parseInt(mac4, 16);
            mac5Tmp = Integer.parseInt(mac5, 16);
            mac6Tmp = Integer.parseInt(mac6, 16);
        }

        byte[] LedCommandData =
                new byte[]{(byte) 0xFF, (byte) 0xFF,
                        (byte) mac1Tmp, (byte) mac2Tmp, (byte) mac3Tmp,
                        (byte) mac4Tmp, (byte) mac5Tmp, (byte) mac6Tmp,
                        (byte) 0x01, (byte) bTmp1, (byte) bTmp2, (byte) bTmp3,
                        (byte) bTmp4, (byte) bTmp5, (byte) bTmp6, (byte) bTmp7,
                        (byte) bTmp8, (byte) bTmp9, (byte) 0xFF};

        // Advertising starts only when no advertiser is held, that is, after stopBLEBroadcast has
        // cleared it.
        if (mBluetoothLeAdvertiser == null) {
            // getBluetoothLeAdvertiser returns null when Bluetooth is off or the device cannot
            // advertise. In that case nothing is sent and the field stays null.
            mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

            if (mBluetoothLeAdvertiser != null && mAdvertiseCallback != null) {

                // startAdvertising is called on a new worker thread. The null checks are repeated
                // there because a stop on another thread may clear the field in between.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothLeAdvertiser != null && mAdvertiseCallback != null) {
                            mBluetoothLeAdvertiser.startAdvertising(
                                    createAdvSettings(true, 0),
                                    createAdvertiseData(LedCommandData),
                                    mAdvertiseCallback);
                        }
                    }
                }).start();
            }

        }
    }

    /**
     * Stopping uses the same callback object that started the advertisement. Nulling the field
     * lets the next start fetch a fresh advertiser.
     */
    private void stopBLEBroadcast() {
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            mBluetoothLeAdvertiser = null;
            if (this.mstopSlideBroadcastHandler != null) {
                mstopSlideBroadcastHandler.removeCallbacks(mstopSlideBroadcastRunnable);
                mstopSlideBroadcastHandler = null;
            }
        }
    }

    /**
     * On failure the advertiser is cleared, so the next command can try again.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);

            stopBLEBroadcast();
        }
    };

    /**
     * One builder is reused and all four settings are rewritten on each call. A timeout of 0 sets
     * no time limit, so clickBroadcast's one-second timer ends each advertisement.
     */
    public AdvertiseSettings createAdvSettings(boolean connectable, int timeoutMillis) {
        if (mSettingsbuilder == null) {
            mSettingsbuilder = new AdvertiseSettings.Builder();
        }
        mSettingsbuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        mSettingsbuilder.setConnectable(connectable);
        mSettingsbuilder.setTimeout(timeoutMillis);
        mSettingsbuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        AdvertiseSettings mAdvertiseSettings = mSettingsbuilder.build();
        return mAdvertiseSettings;
    }

    /**
     * The payload is attached under manufacturer id 0x4C on a builder that is reused across calls.
     */
    public AdvertiseData createAdvertiseData(byte[] b) {
        if (mDataBuilder == null) {
            mDataBuilder = new AdvertiseData.Builder();
        }

        mDataBuilder.addManufacturerData(0x4C, b);
        AdvertiseData mAdvertiseData = mDataBuilder.build();
        return mAdvertiseData;
    }

    /**
     * Returns empty AdvertiseData; the byte array passed in is not read.
     */
    public AdvertiseData createAdvertiseScanResponseData(byte[] b) {
        AdvertiseData.Builder mDataBuilder = new AdvertiseData.Builder();
        AdvertiseData mAdvertiseData = mDataBuilder.build();
        return mAdvertiseData;
    }

    /**
     * Runs once per refresh tick. It loads the refresh command with flagBit as the eighth byte and
     * advertises it, then starts a six-second scan.
     */
    public void refreshAction() {
        bTmp1 = 0xAA;
        bTmp2 = 0x00;
        bTmp3 = 0xFF;
        bTmp4 = 0xFF;
        bTmp5 = 0xFF;
        bTmp6 = 0xFF;
        bTmp7 = 0xFF;
        bTmp8 = flagBit;
        bTmp9 = 0xAF;
        clickBroadcast();

        refreshDevices();

    }

    @TargetApi(Build.VERSION_CODES.M)
    public void unbindMacAddressAction(int lampFlagBit) {
        bTmp1 = 0xAA;
        bTmp2 = 0x00;
        bTmp3 = 0x00;
        bTmp4 = 0xFF;
        bTmp5 = 0xFF;
        bTmp6 = 0xFF;
        bTmp7 = 0xFF;
        bTmp8 = lampFlagBit;
        bTmp9 = 0xAF;
        clickBroadcast();
    }

    /**
     * Sends the mode in the third byte, targeting the current flagBit.
     */
    public void setLineMode(int mode) {
        bTmp1 = 0x60;
        bTmp2 = 0x09;
        bTmp3 = mode;
        bTmp4 = 0xFF;
        bTmp5 = 0xFF;
        bTmp6 = 0xFF;
        bTmp7 = 0xFF;
        bTmp8 = flagBit;
        bTmp9 = 0x0F;
        clickBroadcast();
    }

    /**
     * Like setLineMode, with timerLen added as the fourth byte. Values are cut to one byte when
     * sent, so 300 goes out as 44.
     */
    public void setLineTimer(int modeCode, int timerLen) {
        bTmp1 = 0x60;
        bTmp2 = 0x09;
        bTmp3 = modeCode;
        bTmp4 = timerLen;
        bTmp5 = 0xFF;
        bTmp6 = 0xFF;
        bTmp7 = 0xFF;
        bTmp8 = flagBit;
        bTmp9 = 0x0F;
        clickBroadcast();
    }

    /**
     * Same layout as setLineMode, except the second byte is 0x08.
     */
    public void setAuxiliary(int mode) {
        bTmp1 = 0x60;
        bTmp2 = 0x08;
        bTmp3 = mode;
        bTmp4 = 0xFF;
        bTmp5 = 0xFF;
        bTmp6 = 0xFF;
        bTmp7 = 0xFF;
        bTmp8 = flagBit;
        bTmp9 = 0x0F;
        clickBroadcast();
    }

    /**
     * The receiver registered here and the service bound at the end are both released in
     * onDestroy. The scanner is only fetched on API 23 and up, because startLeScan uses the older
     * adapter API below that.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initBLE() {

        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            Tool.exitApp();
        }

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        if (mBluetoothAdapter == null) {
            Tool.ToastShow(this, R.string.ble_not_supported);
            Tool.exitApp();

        }

        myServiceConenction = new MyServiceConenction();
        myServiceConenction.setServiceConnectListener(new MyServiceConenction.ServiceConnectListener() {

            @Override
            public void onConnect(ComponentName name, IBinder service, BluetoothLeServiceSingle ser) {
                mBluetoothLeService = ser;
                // initialize's result is only logged; a failure does not stop the activity.
                if (!mBluetoothLeService.initialize()) {
                    Log.e("ble", "Unable to initialize Bluetooth");
                } else {
                    Log.e("ble", "Initialize Bluetooth");
                }
            }

            @Override
            public void onDisConnect(ComponentName name) {
            }
        });

        Intent gattServiceIntent = new Intent(this, BluetoothLeServiceSingle.class);
        this.bindService(gattServiceIntent, myServiceConenction, BIND_AUTO_CREATE);

    }

    /**
     * getBluetoothLeScanner returns null while Bluetooth is off. The receiver therefore calls this
     * when the adapter turns on, to pick up a usable scanner.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void refreshBluetoothAdapter() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

    }

    /**
     * The on/off check uses the adapter from ServicesFragment; if that is null, scanning goes
     * ahead. If Bluetooth is off, the user is asked to enable it, and onActivityResult retries. On
     * API 23 and up without fine location, permission is requested, and onRequestPermissionsResult
     * retries. Otherwise a scan runs for six seconds. A new stop is scheduled on every refresh
     * tick.
     */
    protected void refreshDevices() {
        if (ServicesFragment.getBluetoothAdapter() != null
                && !ServicesFragment.getBluetoothAdapter().isEnabled()) {
            turnOnBluetooth();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {
                startLeScan(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopLeScan(true);
                    }
                }, 6000);

            }
        }
    }

    private void showCustomMessage() {
        Toast.makeText(LoadingActivity.this, "刷新", Toast.LENGTH_SHORT).show();
    }

    /**
     * The result comes back in onActivityResult under OPEN_BLE.
     */
    public void turnOnBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, OPEN_BLE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void startLeScan(boolean enable) {
        if (this.mBluetoothAdapter.isEnabled() == true) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            } else {
                if (bleScanner != null) {
                    bleScanner.startScan(scanCallback);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void stopLeScan(boolean enable) {
        if (mBluetoothAdapter.isEnabled() == true) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (mLeScanCallback != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            } else {
                if (bleScanner != null && scanCallback != null) {
                    bleScanner.stopScan(scanCallback);
                }
            }
        }
    }

    /**
     * Used below API 23. Records are hex-encoded on the UI thread, and a record containing both
     * "AB01" and "BF" adds its device to the app-wide device collection and shows a toast. Unlike
     * scanCallback, it builds no list row.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    LoadingActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (device != null && scanRecord != null) {
                                String scanRecord_msg_hex = bytesToHex(scanRecord);
                                if (scanRecord_msg_hex != null) {
                                    if (scanRecord_msg_hex.contains("AB01") && scanRecord_msg_hex.contains("BF")
                                            || scanRecord_msg_hex.contains("ab01") && scanRecord_msg_hex.contains("bf")) {
                                        Toast.makeText(LoadingActivity.this, "扫描到设备：" + scanRecord_msg_hex, Toast.LENGTH_SHORT).show();
                                        LedBleApplication.getApp().getBleDevices().add(device);
                                    }
                                }
                            }
                        }
                    });
                }
            };

    /**
     * The test matches "AB" and "BF" anywhere in the hex text, not on byte boundaries. A match
     * adds the device to the app-wide collection. A list row is built only when the text is longer
     * than 35 characters, that is, at least 18 bytes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback scanCallback = new ScanCallback() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            if (result.getScanRecord().getBytes() == null) {
                return;
            }
            String scanRecordStr = bytesToHex(result.getScanRecord().getBytes());

            if (scanRecordStr == null) {
                return;
            }
            if ((scanRecordStr.contains("AB") && scanRecordStr.contains("BF"))
                    || (scanRecordStr.contains("ab") && scanRecordStr.contains("bf"))) {

                LedBleApplication.getApp().getBleDevices().add(device);

                if (scanRecordStr.contains("AB") && scanRecordStr.contains("BF") && scanRecordStr.length() > 35) {
                    // The window is hex characters 16 to 29, which are record bytes 8 to 14. For a
                    // window of "AB05000000010A", typeCode is "05", lampNumber is "010A" and the
                    // flag is "0A", so the title is "05 - 010A" and flagBit becomes 10.
                    String currentFlagBit = scanRecordStr.substring(16, 30).substring(scanRecordStr.substring(16, 30).length() - 2,
                            scanRecordStr.substring(16, 30).length());
                    String typeCode = scanRecordStr.substring(16, 30).substring(2, 4);
                    String lampNumber = scanRecordStr.substring(16, 30).substring(scanRecordStr.substring(16, 30).length() - 4,
                            scanRecordStr.substring(16, 30).length());
                    LineMode lineMode = new LineMode();
                    lineMode.setTitle(typeCode + " - " + lampNumber);
                    lineMode.setFlagBit(currentFlagBit);
                    lineMode.setPowerOn("TRUE");
                    lineMode.setAppStr(typeCode);
                    lineMode.setMac1(mac1);
                    lineMode.setMac2(mac2);
                    lineMode.setMac3(mac3);
                    lineMode.setMac4(mac4);
                    lineMode.setMac5(mac5);
                    lineMode.setMac6(mac6);

                    // The most recently parsed lamp becomes the target of later refresh and mode
                    // commands.
                    LoadingActivity.this.flagBit = Integer.parseInt(lineMode.getFlagBit(), 16);

                    reloadData(lineMode);
                }
            }

        }
    };

    /**
     * Uppercase digits, so bytesToHex output never contains lowercase letters.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two characters. Masking with 0xFF turns the byte -1 into 255, which gives
     * "FF", and 0xAB gives "AB".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The receiver acts only on ACTION_STATE_CHANGED; the four custom actions are received but
     * ignored.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter
                .addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Fallback when the state extra is missing. It matches no case, so nothing happens.
        public int DEFAULT_VALUE_BULUETOOTH = 1000;

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            final String name = intent.getStringExtra("name");
            final String address = intent.getStringExtra("address");
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, DEFAULT_VALUE_BULUETOOTH);
                switch (state) {
                    // Only the turn-on state re-fetches the adapter and scanner and starts a scan.
                    case BluetoothAdapter.STATE_ON:
                        refreshBluetoothAdapter();
                        refreshDevices();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    //把扫描到的数据添加到列表中展示
    private void reloadData(LineMode bean) {

        // Titles are compared with equals when deciding whether to insert. An unseen title is
        // appended and inserted into the database. A known title only marks every row with that
        // title, ignoring case, as powered on. The empty-list branch takes the same path as an
        // unseen title.
        List<String> listTitle = new ArrayList<>();

        for (int i = 0; i < this.list.size(); i++) {
            listTitle.add(this.list.get(i).getTitle());
        }

        if (listTitle.size() == 0) {
            this.list.add(bean);
            myDataBase.insert("Line", bean.getTitle(), bean.getFlagBit(), bean.getPowerOn(), bean.getAppStr(),
                    bean.getMac1(), bean.getMac2(), bean.getMac3(), bean.getMac4(), bean.getMac5(), bean.getMac6());
        } else {
            if (!listTitle.contains(bean.getTitle())) {
                this.list.add(bean);
                myDataBase.insert("Line", bean.getTitle(), bean.getFlagBit(), bean.getPowerOn(), bean.getAppStr(),
                        bean.getMac1(), bean.getMac2(), bean.getMac3(), bean.getMac4(), bean.getMac5(), bean.getMac6());
            } else {

                for (int j = 0; j < list.size(); j++) {
                    LineMode listBean = this.list.get(j);
                    if (listBean.getTitle().equalsIgnoreCase(bean.getTitle())) {
                        listBean.setPowerOn("TRUE");//如果扫描到同名设备，则默认接电！
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    //把数据库中查询的数据显示到列表
    public void getData() {
        // The list is rebuilt from the database, and every row is marked "FALSE" in memory. Rows
        // stay gray until a scan sees them again and reloadData marks them powered on.
        list.clear();
        List<LineMode> listData = myDataBase.query("Line");
        for (int i = 0; i < listData.size(); i++) {
            listData.get(i).setPowerOn("FALSE");//将UI设置置为关闭态
        }
        list.addAll(listData);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerReceiver and bindService calls made in initBLE.
        super.onDestroy();
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
        }

        if (myServiceConenction != null) {
            unbindService(myServiceConenction);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_LOCATION: {
                // Only the location request is handled. On a grant the scan is retried right away;
                // on a denial, later refresh ticks ask again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    refreshDevices();
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Retries the scan only if the user accepted the prompt to turn Bluetooth on.
        if (requestCode == OPEN_BLE) {
            if (resultCode == Activity.RESULT_OK) {
                refreshDevices();
            }
        }
    }

    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Refresh ticks call this repeatedly, so the dialogBuilder check keeps more than one
            // rationale dialog from being built. Tapping refresh clears it so the dialog can
            // appear again. Agree asks for the permission; Cancel only dismisses.
            if (!isFinishing() && dialogBuilder == null) {
                dialogBuilder = new NiftyDialogBuilder(this, R.style.dialog_user_agreement_and_privacy_policy);
                effect = Effectstype.SlideBottom;
                dialogBuilder.setCancelable(false);
                dialogBuilder.withTitle(getResources().getString(R.string.access_request))
                        .withTitleColor("#000000")
                        .withDividerColor("#11000000")
                        .isCancelableOnTouchOutside(false)
                        .withDuration(200)
                        .withEffect(effect)
                        .withButton1Text(getResources().getString(R.string.cancel))
                        .withButton2Text(getResources().getString(R.string.agree));
                dialogBuilder.setCustomView(R.layout.activity_spannable, getApplicationContext());
                TextView content = dialogBuilder
                        .getContentView().findViewById(R.id.span_builder);
                // LinkMovementMethod lets the clickable spans receive taps, and the transparent
                // highlight hides the tap highlight.
                content.setMovementMethod(LinkMovementMethod.getInstance());
                content.setHighlightColor(getResources().getColor(android.R.color.transparent));
                content.setText(getBuilder());
                dialogBuilder.setButton1Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialogBuilder.isShowing()) dialogBuilder.dismiss();
                    }
                }).setButton2Click(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialogBuilder.isShowing()) dialogBuilder.dismiss();
                        ActivityCompat.requestPermissions(LoadingActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_CODE_PERMISSION_LOCATION);
                    }
                }).show();
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    private void showPrivacyolicyDialog() {
        // This local builder shadows the field, so the location dialog guard does not see it.
        // Declining exits the app and stores false; agreeing stores true.
        final NiftyDialogBuilder dialogBuilder =
                new NiftyDialogBuilder(this, R.style.dialog_user_agreement_and_privacy_policy);
        effect = Effectstype.SlideBottom;
        dialogBuilder.withMessage(getResources().getString(R.string.privacy_policy))
                .withMessageColor("#000000")
                .isCancelableOnTouchOutside(false)
                .withDuration(200)
                .withEffect(effect)
                .withButton1Text(getResources().getString(R.string.not_used))
                .withButton2Text(getResources().getString(R.string.agree));
        dialogBuilder.setCustomView(R.layout.activity_spannable, this);
        TextView content =
                dialogBuilder.getContentView().findViewById(R.id.span_builder);
        // Same span setup as the location dialog, so both links open the policy screens.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setHighlightColor(getResources().getColor(android.R.color.transparent));
        content.setText(getBuilder());

        dialogBuilder.setButton1Click(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitAPP();
                sp.edit().putBoolean("AGREE", false).commit();
                if (dialogBuilder.isShowing()) dialogBuilder.dismiss();
            }
        }).setButton2Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp.edit().putBoolean("AGREE", true).commit();
                if (dialogBuilder.isShowing()) dialogBuilder.dismiss();
            }
        }).show();
    }

    /**
     * Finishes and removes every task of the app, then ends the process with System.exit(0).
     */
    private void exitAPP() {
        ActivityManager activityManager = (ActivityManager)
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
        for (ActivityManager.AppTask appTask : appTaskList) {
            appTask.finishAndRemoveTask();
        }

        System.exit(0);
    }

    /**
     * Two clickable spans open PrivacyPolicyActivity with different scene extras. Their offsets
     * are sums of the lengths of content1 to content4. Outside CN and TW, one extra character is
     * counted between pieces. With lengths 10, 8, 5 and 12, that gives 10 to 19 and 25 to 38; in
     * CN or TW it gives 10 to 18 and 23 to 35.
     */
    private SpannableStringBuilder getBuilder() {
        SpannableStringBuilder ssb = new SpannableStringBuilder(
                getResources().getString(R.string.privacy_policy_content));

        ClickableSpan serviceSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoadingActivity.this, PrivacyPolicyActivity.class);
                intent.putExtra("scene", "ServiceAgreement");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link text in blue without an underline or shadow.
                ds.setColor(Color.parseColor("#0099EE"));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };
        if (!getResources().getConfiguration().locale.getCountry().equals("CN")
                && !getResources().getConfiguration().locale.getCountry().equals("TW"))
            ssb.setSpan(serviceSpan, getResources().getString(R.string.privacy_policy_content1).length(),
                    getResources().getString(R.string.privacy_policy_content1).length() +
                            getResources().getString(R.string.privacy_policy_content2).length() + 1,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        else
            ssb.setSpan(serviceSpan, getResources().getString(R.string.privacy_policy_content1).length(),
                    getResources().getString(R.string.privacy_policy_content1).length() +
                            getResources().getString(R.string.privacy_policy_content2).length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ClickableSpan policySpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoadingActivity.this, PrivacyPolicyActivity.class);
                intent.putExtra("scene", "PricavyPolicy");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#0099EE"));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        // Outside CN and TW the policy span starts two characters and ends three characters after
        // the summed lengths.
        if (!getResources().getConfiguration().locale.getCountry().equals("CN")
                && !getResources().getConfiguration().locale.getCountry().equals("TW"))
            ssb.setSpan(policySpan, getResources().getString(R.string.privacy_policy_content1).length() +
                            getResources().getString(R.string.privacy_policy_content2).length() +
                            getResources().getString(R.string.privacy_policy_content3).length() + 2,
                    getResources().getString(R.string.privacy_policy_content1).length() +
                            getResources().getString(R.string.privacy_policy_content2).length() +
                            getResources().getString(R.string.privacy_policy_content3).length() +
                            getResources().getString(R.string.privacy_policy_content4).length() + 3,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        else
            ssb.setSpan(policySpan, getResources().getString(R.string.privacy_policy_content1).length() +
                            getResources().getString(R.string.privacy_policy_content2).length() +
                            getResources().getString(R.string.privacy_policy_content3).length(),
                    getResources().getString(R.string.privacy_policy_content1).length() +
                            getResources().getString(R.string.privacy_policy_content2).length() +
                            getResources().getString(R.string.privacy_policy_content3).length() +
                            getResources().getString(R.string.privacy_policy_content4).length(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // The same builder is returned to both dialogs, each of which sets it as its content text.
        return ssb;
    }
}
