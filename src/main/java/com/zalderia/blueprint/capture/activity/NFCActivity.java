/*
 * Reads an NFC tag while this screen is in front and returns its id as hex and its NDEF records as
 * text. onCreate builds a PendingIntent aimed back at this activity. onResume turns on foreground
 * dispatch only when an adapter exists and is enabled, and onPause turns it off. Tag intents reach
 * handleTagIntent either as the launch intent or through onNewIntent. It converts the id with
 * toHex and the messages with readNdef and readRecord, then finishes with RESULT_OK.
 */
package com.zalderia.blueprint.capture.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.zalderia.blueprint.framework.R;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

/**
 * 读取 NFC 卡片 (checkNFC): 界面在前台时接收靠近的卡片。
 * 返回 (RESULT_OK): "nfcid" 卡片 id 的十六进制 (大写), "nfcdata" 卡片中 NDEF 记录的内容 (多条以换行分隔)。
 * 设备不支持或未开启 NFC 时在界面上提示, 用户返回即取消。
 */
public class NFCActivity extends Activity {

    /**
     * Result extra keys; the id is uppercase hex and the data joins records with newlines.
     */
    public static final String EXTRA_NFC_ID = "nfcid";
    public static final String EXTRA_NFC_DATA = "nfcdata";

    public NfcAdapter nfcAdapter;
    public PendingIntent pendingIntent;
    public TextView statusView;
    public View settingsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bp_nfc);
        statusView = (TextView) findViewById(R.id.bp_nfc_status);
        settingsView = findViewById(R.id.bp_nfc_settings);
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            }
        });
        findViewById(R.id.bp_nfc_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes a dispatched tag arrive in onNewIntent on this instance instead of
        // starting a new one.
        Intent self = new Intent(this, NFCActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 系统要往这个 Intent 里填卡片信息, Android 12 起必须是可变的
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        pendingIntent = PendingIntent.getActivity(this, 0, self, flags);

        // 以卡片 Intent 启动时直接读取
        handleTagIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No adapter: the device has no NFC, so the settings button is hidden and dispatch is
        // never enabled.
        if (nfcAdapter == null) {
            statusView.setText(R.string.bp_nfc_not_support);
            settingsView.setVisibility(View.GONE);
            return;
        }
        // NFC is off: the settings button is shown, and returning from settings runs onResume
        // again to re-check.
        if (!nfcAdapter.isEnabled()) {
            statusView.setText(R.string.bp_nfc_disabled);
            settingsView.setVisibility(View.VISIBLE);
            return;
        }
        statusView.setText(R.string.bp_nfc_hint);
        settingsView.setVisibility(View.GONE);
        // Null filters and tech lists send every discovered tag to this activity while it is in
        // front.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same condition as in onResume, so dispatch is only disabled where it could have been
        // enabled.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTagIntent(intent);
    }

    /**
     * 卡片 Intent (TAG/TECH/NDEF_DISCOVERED) 读出 id 与 NDEF 内容后返回; 其它 Intent 忽略。
     */
    public final void handleTagIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // A launch without a tag action, such as a normal start, is ignored and the screen waits
        // for a tag.
        if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The Tag object's id is preferred; EXTRA_ID is the fallback when no Tag is attached.
        byte[] id = tag != null ? tag.getId() : intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

        Intent data = new Intent();
        if (id != null && id.length > 0) {
            data.putExtra(EXTRA_NFC_ID, toHex(id));
        }
        String content = readNdef(intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
        if (content != null) {
            data.putExtra(EXTRA_NFC_DATA, content);
        }
        // RESULT_OK is returned even when neither the id nor any NDEF text could be read.
        setResult(RESULT_OK, data);
        finish();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes in 0..255: {0x04, (byte) 0xA1} becomes
            // "04A1".
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 所有 NDEF 记录的内容: 文本记录取文字, URI 记录取地址, 其它取负载按 UTF-8 解码。没有记录时为 null。
     */
    public static String readNdef(Parcelable[] messages) {
        if (messages == null || messages.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Parcelable parcelable : messages) {
            // Entries that are not NdefMessage are skipped rather than failing.
            if (!(parcelable instanceof NdefMessage)) {
                continue;
            }
            for (NdefRecord record : ((NdefMessage) parcelable).getRecords()) {
                String text = readRecord(record);
                if (text == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(text);
            }
        }
        // Null when nothing produced text, so the caller gets no nfcdata extra.
        return sb.length() > 0 ? sb.toString() : null;
    }

    public static String readRecord(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (payload == null || payload.length == 0) {
            return null;
        }
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            // 状态字节: 第 7 位为编码 (0 UTF-8, 1 UTF-16), 低 6 位为语言代码长度
            int status = payload[0] & 0xff;
            // Example: payload {0x02, 'e', 'n', 'H', 'i'} has status 2, so UTF-8, language length
            // 2, offset 3, and the text is "Hi".
            Charset charset = Charset.forName((status & 0x80) == 0 ? "UTF-8" : "UTF-16");
            int languageLength = status & 0x3f;
            int offset = 1 + languageLength;
            // A language length past the payload end gives null instead of a bad range.
            if (offset > payload.length) {
                return null;
            }
            return new String(payload, offset, payload.length - offset, charset);
        }
        // toUri returns a Uri for URI-shaped records and null otherwise; in that case the raw
        // payload is decoded as UTF-8.
        Uri uri = record.toUri();
        if (uri != null) {
            return uri.toString();
        }
        return new String(payload, Charset.forName("UTF-8"));
    }
}
