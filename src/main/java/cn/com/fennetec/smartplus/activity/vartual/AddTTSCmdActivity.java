/*
 * Lets the user edit one TTSCmdInfo record: its text, a speed taken from a SeekBar and a two-way
 * source choice, then saves it through TTSCmdInfoDao. onCreate takes an existing record from the
 * "INTENT_DATA" extra or makes a new one, and initView copies its fields into the widgets. Clicks
 * on the two layouts change the record's source at once and redraw the check icons. The save
 * button copies the speed and text back into the record, writes it with createOrUpdate and leaves
 * the screen.
 */
package cn.com.fennetec.smartplus.activity.vartual;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.db.dao.TTSCmdInfoDao;
import cn.com.fennetec.smartplus.db.data.TTSCmdInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;

/**
 * The record being edited lives in mTTSCmdInfo, and every listener reads or writes that same
 * object.
 */
public class AddTTSCmdActivity extends TitleActivity {
    private EditText mTestView;
    private SeekBar mVoiceSpeeview;
    private FrameLayout mManLayout;
    private FrameLayout mWomanLayout;
    private ImageView mManSelectView;
    private ImageView mWomanSelectView;
    private Button mSaveView;

    private TTSCmdInfo mTTSCmdInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_tts_cmd_layout);
        setBackWhiteVisible();
        setTitle("\u58f0\u97f3");

        // The extra is read before the listeners are set, but they only touch mTTSCmdInfo on a
        // click, which comes after the null check below has filled it in.
        mTTSCmdInfo = (TTSCmdInfo) getIntent().getSerializableExtra("INTENT_DATA");
        findView();
        setListener();
        if (mTTSCmdInfo == null) {
            mTTSCmdInfo = new TTSCmdInfo();
        }
        initView();
    }

    private void findView() {
        mTestView = (EditText) findViewById(R.id.text_view);
        mVoiceSpeeview = (SeekBar) findViewById(R.id.voice_seekbar);
        mManLayout = (FrameLayout) findViewById(R.id.sex_man_layout);
        mWomanLayout = (FrameLayout) findViewById(R.id.sex_woman_layout);
        mManSelectView = (ImageView) findViewById(R.id.man_select_icon_view);
        mWomanSelectView = (ImageView) findViewById(R.id.woman_select_icon_view);
        mSaveView = (Button) findViewById(R.id.btn_save);
    }

    private void setListener() {
        mSaveView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String content = mTestView.getText().toString();
                // An empty text field makes the click do nothing, so a record with no text is
                // never saved from here.
                if (!TextUtils.isEmpty(content)) {
                    saveCmd();
                }
            }
        });

        mManLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mTTSCmdInfo.setSoures(0);
                initSexView();
            }
        });

        mWomanLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mTTSCmdInfo.setSoures(1);
                initSexView();
            }
        });
    }

    /**
     * Speed and text are copied in only here, while the source is already set by the layout
     * clicks. back() runs even when the write throws SQLException, so a failed save still closes
     * the screen.
     */
    private void saveCmd() {
        if (mTTSCmdInfo == null) {
            mTTSCmdInfo = new TTSCmdInfo();
        }
        mTTSCmdInfo.setSpeed(mVoiceSpeeview.getProgress());
        mTTSCmdInfo.setText(mTestView.getText().toString());

        try {
            TTSCmdInfoDao dao = new TTSCmdInfoDao(getHelper());
            // createOrUpdate covers both an existing record passed in and a new one built in
            // onCreate.
            dao.createOrUpdate(mTTSCmdInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        back();
    }

    private void initView() {
        initSexView();
        mVoiceSpeeview.setProgress(mTTSCmdInfo.getSpeed());
        mTestView.setText(mTTSCmdInfo.getText());
    }

    /**
     * Source 0 checks the first icon; any other value, not only 1, checks the second icon.
     */
    private void initSexView() {
        if (mTTSCmdInfo.getSoures() == 0) {
            mManSelectView.setImageResource(R.drawable.tts_sex_check);
            mWomanSelectView.setImageResource(R.drawable.tts_sex_uncheck);
        } else {
            mManSelectView.setImageResource(R.drawable.tts_sex_uncheck);
            mWomanSelectView.setImageResource(R.drawable.tts_sex_check);
        }
    }
}
