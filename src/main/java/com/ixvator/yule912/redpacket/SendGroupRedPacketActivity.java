/*
 * Lets the user set up a group red packet with a packet count, an amount and an optional message,
 * checks the input as they type, and sends it to the server after a password prompt. Both input
 * watchers run the same chain: checkPacketNum, then checkAmount only when the count is valid, then
 * updateBottomMoney and updateSendButton. The two checks share one top banner, so the last check
 * to run decides what it shows. packetNum and amountStatus carry the check results between these
 * steps and decide whether the send button is enabled. The send button opens a password dialog
 * whose confirm button calls sendRedPacket. A successful reply goes back to the launching activity
 * as a RESULT_OK intent, and the screen closes.
 */
package com.ixvator.yule912.redpacket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vondear.rxtool.view.RxToast;
import com.vondear.rxui.view.dialog.RxDialogEditSureCancel;
import com.ixvator.yule912.Base.API;
import com.ixvator.yule912.Base.BaseActivity;
import com.ixvator.yule912.R;
import com.ixvator.yule912.model.SendRedPacketModel;
import com.ixvator.yule912.util.ActivityCollector;
import com.ixvator.yule912.util.MyRetrofitCallback;
import com.ixvator.yule912.util.RetrofitManager;
import com.ixvator.yule912.util.SecurityIrreversible;
import com.ixvator.yule912.util.SpUtil;
import com.ixvator.yule912.util.StringUtil;

import java.math.BigDecimal;
import java.util.Locale;

public class SendGroupRedPacketActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra holding the group's member count, read in initView; a missing or non-positive
     * value hides the member label.
     */
    public static final String KEY_GROUP_NUM = "group_num";

    private TextView tvTopMsg;
    private LinearLayout peakNumLayout;
    private EditText etNum;
    private TextView groupMemberNum;
    private LinearLayout amountLayout;
    private TextView amountIcon;
    private EditText etAmount;
    private TextView peakTypeView;
    private EditText etTitle;
    private TextView tvBottomMoney;
    private Button sendBtn;

    /**
     * Result of the last checkPacketNum: the count when it lies in 1..maxPacketCount, otherwise
     * -1.
     */
    private int packetNum = -1;
    /**
     * 1 when the last checkAmount accepted the amount, -1 otherwise; it keeps its old value when
     * checkAmount is skipped because the count is invalid.
     */
    private int amountStatus = -1;
    /**
     * Selects how the amount is read: with 1 the amount is the total split across packets; with 0
     * it is per packet and is multiplied by the count (see checkAmount and updateBottomMoney).
     */
    private int packetType = 1;
    // 最大的单次发送的红包个数
    private int maxPacketCount = 100;
    // 红包总金额最大限额
    public double maxLimitMoney = 1000d;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needChangeStatusBarColor = true;
        setStatusBarColor(R.color.D9534A);
        super.onCreate(savedInstanceState);
        // Registers with ActivityCollector; the matching removal is in onDestroy.
        ActivityCollector.getInstance().add(SendGroupRedPacketActivity.this);
    }



    @Override
    protected void onDestroy() {
        // Hides the soft keyboard for each of the three input fields before the activity is torn
        // down.
        hideInput(etAmount);
        hideInput(etNum);
        hideInput(etTitle);
        super.onDestroy();
        ActivityCollector.getInstance().removeActivity(SendGroupRedPacketActivity.this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_send_group_red_packet;
    }

    @Override
    public void initView() {
        AppCompatTextView back = findView(R.id.tv_packet_back);
        back.setOnClickListener(this);

        tvTopMsg = findViewById(R.id.pop_message);
        //红包个数输入框所在布局
        peakNumLayout = findViewById(R.id.ll_peak_num_layout);
        //红包个数输入框
        etNum = findViewById(R.id.et_peak_num);
        etNum.setFocusable(true);
        etNum.setFocusableInTouchMode(true);
        // Focuses the count field on open and puts the cursor after any existing text.
        etNum.requestFocus();
        etNum.setSelection(etNum.getText().length());
        //群成员数量
        groupMemberNum = findViewById(R.id.tv_group_member_num);
        int memberNum = getIntent().getIntExtra(KEY_GROUP_NUM, 0);
        if (memberNum <= 0) {
            groupMemberNum.setVisibility(View.GONE);
        } else {
            // Shows the member count only when the intent carried a positive value.
            groupMemberNum.setText(String.format(Locale.getDefault(), "本群共%d人", memberNum));
        }
        //输入金额的图标
        amountLayout = findViewById(R.id.ll_peak_amount_layout);
        amountIcon = findViewById(R.id.tv_peak_amount_icon);
        //输入金额
        etAmount = findViewById(R.id.et_peak_amount);
        //红包类型
        peakTypeView = findViewById(R.id.tv_peak_type);
        //红包消息
        etTitle = findViewById(R.id.et_peak_message);
        //图标所对应的金额
        tvBottomMoney = findViewById(R.id.tv_amount_for_show);
        //底部按钮
        sendBtn = findViewById(R.id.btn_putin);
        //初始化监听器
        initListener();
        // Runs after the listeners are attached, so the screen starts with the banner hidden, a
        // zero total and a disabled send button.
        resetViews();
    }


    private void initListener() {
        sendBtn.setOnClickListener(this);
        etNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-checks the count first, because the amount check uses packetNum (the minimum
                // is 30 times the count when packetType is 1).
                packetNum = checkPacketNum();
                if (packetNum != -1) {
                    amountStatus = checkAmount();
                }
                // The total and the button state are refreshed even when a check fails, so the
                // display always follows the current text.
                updateBottomMoney();
                updateSendButton();
            }
        });


        etAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same chain as the count watcher: a changed amount is validated against the
                // current count.
                packetNum = checkPacketNum();
                if (packetNum != -1) {
                    amountStatus = checkAmount();
                }
                updateBottomMoney();
                updateSendButton();
            }
        });
        // Restricts what can be typed into the amount field; see InputMoney.
        etAmount.setFilters(new InputFilter[]{new InputMoney()});
    }


    /**
     * 验证钱
     */
    private int checkAmount() {
        // Returns 1 for an acceptable amount and -1 otherwise, setting the banner and the field's
        // outline as it goes. Empty text and zero clear the error state but still return -1.
        String amount = etAmount.getText().toString();
        if (!StringUtil.isEmpty(amount)) {
            if (!amount.startsWith(".")) {
                BigDecimal mc = new BigDecimal(amount);
                double money = mc.doubleValue();
                if (money == 0) {
                    amountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
                    hideTopMessage();
                } else {
                    // The minimum depends on the mode. With packetType 1 the total must reach 30
                    // per packet, so 5 packets need at least 150. With packetType 0 each packet
                    // must reach 30 on its own.
                    if (money < (packetType == 1 ? 30 * packetNum : 30)) {//拼手气时金额为总额
                        showTopMessage("单个红包金额不可低于30章鱼丸");
                        amountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
                    } else {
                        if (packetType == 1) {//拼手气
                            if (money > maxLimitMoney) {
                                showTopMessage("红包总金额不可超过" + StringUtil.formatMoney(maxLimitMoney) + "章鱼丸");
                                amountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
                            } else {
                                amountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
                                hideTopMessage();
                                return 1;
                            }
                        } else if (packetType == 0) {//普通
                            String s = etNum.getText().toString();
                            if (s == null || s.isEmpty()) {
                                // With no count entered, the per-packet amount alone is compared
                                // with maxLimitMoney.
                                if (money > maxLimitMoney) {
                                    showTopMessage("红包总金额不可超过" + maxLimitMoney + "章鱼丸");
                                    amountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
                                } else {
                                    hideTopMessage();
                                    amountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
                                    return 1;
                                }
                            } else {
                                int num = Integer.parseInt(s);
                                // The total is the per-packet amount times the count, e.g. 3 × 400
                                // = 1200 exceeds 1000 and is rejected. A count of 0 skips the
                                // limit test.
                                if (num != 0 && num * money > maxLimitMoney) {
                                    showTopMessage("红包总金额不可超过" + StringUtil.formatMoney(maxLimitMoney) + "章鱼丸");
                                    amountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);

                                } else {
                                    amountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
                                    hideTopMessage();
                                    return 1;
                                }
                            }
                        }
                    }
                }
            } else {
                showTopMessage("请输入正确金额");
                amountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
            }
        } else {
            hideTopMessage();
            amountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
        }
        return -1;
    }

    /**
     * Keeps the amount field to at most two decimal places and blocks insertions at position 8 or
     * later.
     */
    private class InputMoney implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // A "." typed into position 0 makes the filter rewrite the field as "0." followed by
            // the previous text and put the cursor after the point.
            if (source.toString().equals(".") && dstart == 0 && dend == 0) {
                etAmount.setText("0" + source + dest);
                etAmount.setSelection(2);
            }
            if (dstart >= 8) {
                return "";
            } else if (dest.toString().indexOf(".") != -1 && dest.length() - dest.toString().indexOf(".") > 2 && dest.length() - dstart < 3) {
                return "";
            }
            // Returning null accepts the typed text unchanged.
            return null;
        }

    }


    /**
     * 更新底部的钱
     */
    private void updateBottomMoney() {
        //进行红包个数的判断
        int num = -1;
        // The count is parsed here on its own, without checkPacketNum, so the total is shown even
        // for a count the checks reject.
        String packetNum = etNum.getText().toString();
        if (!StringUtil.isEmpty(packetNum) && StringUtil.isNumber(packetNum)) {
            BigDecimal bigDecimal = new BigDecimal(packetNum);
            num = bigDecimal.intValue();
        }

        //进行金额的判断
        float money = 0;
        String amount = etAmount.getText().toString();
        if (!StringUtil.isEmpty(amount) && !amount.startsWith(".")) {
            BigDecimal bigDecimal = new BigDecimal(amount);
            money = bigDecimal.floatValue();
        }

        // Shows "0.00" unless both the count and the amount are positive.
        if (num > 0 && money > 0) {
            if (packetType == 1) {//拼手气红包
                BigDecimal mc = new BigDecimal(amount);
                // With packetType 1 the shown total is the entered amount rounded half-up to two
                // decimals.
                mc = mc.setScale(2, BigDecimal.ROUND_HALF_UP);
                tvBottomMoney.setText(mc.toString());
            } else if (packetType == 0) {//普通红包，总额为单个金额乘以个数
                BigDecimal m = new BigDecimal(amount);
                // With packetType 0 the total is amount × count, e.g. 30.5 × 3 shows 91.50.
                BigDecimal total = m.multiply(new BigDecimal(num));
                total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
                tvBottomMoney.setText(total.toString());
            }
        } else {
            tvBottomMoney.setText("0.00");
        }
    }

    /**
     * 更新发送按钮
     */
    private void updateSendButton() {
        // Disables first and enables only when both checks passed, so any failure leaves the
        // button off.
        setClickable(sendBtn, false);
        if (packetNum > 0) {
            if (amountStatus > 0) {
                //如果都大于0，就可以发送红包
                setClickable(sendBtn, true);
            }
        }
    }


    /**
     * 验证红包数量
     */
    private int checkPacketNum() {
        // Returns the count when it lies in 1..maxPacketCount, otherwise -1. Empty text clears the
        // error state, while 0, too many packets or text that fails StringUtil.isNumber show a
        // banner message.
        String num = etNum.getText().toString();
        if (!StringUtil.isEmpty(num)) {
            if (StringUtil.isNumber(num)) {
                BigDecimal bigDecimal = new BigDecimal(num);
                // intValue truncates any fraction the parsed text might carry.
                int value = bigDecimal.intValue();
                if (value == 0) {
                    showTopMessage("至少需要设置1个红包");
                    peakNumLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
                } else if (value > maxPacketCount) {
                    showTopMessage("一次最多可发" + maxPacketCount + "个红包");
                    peakNumLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
                } else {
                    peakNumLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
                    hideTopMessage();
                    return value;
                }
            } else {
                showTopMessage("请输入正确个数");
                peakNumLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
            }
        } else {
            hideTopMessage();
            peakNumLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
        }
        return -1;
    }


    private void showTopMessage(String message) {
        tvTopMsg.setText(message);
        tvTopMsg.setVisibility(View.VISIBLE);
    }

    private void hideTopMessage() {
        tvTopMsg.setText("");
        // INVISIBLE rather than GONE keeps the banner's space, so the layout below does not jump.
        tvTopMsg.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initData() {

    }

    /**
     * 重置所有的View
     */
    private void resetViews() {
        tvTopMsg.setVisibility(View.INVISIBLE);
        // mutate() lets the alpha change affect only this view's background, not other drawables
        // loaded from the same resource.
        tvTopMsg.getBackground().mutate().setAlpha(80);
        tvBottomMoney.setText("0.00");
        setClickable(sendBtn, false);
    }


    /**
     * 设置是否可用,发送按钮
     */
    public void setClickable(View v, boolean clickable) {
        // Dims the background to alpha 100 when disabled and restores 255 when enabled, alongside
        // setEnabled.
        if (clickable) {
            //根据具体的ui效果设置不同的样式
            v.getBackground().mutate().setAlpha(255);
            v.setEnabled(true);
        } else {
            //根据具体的ui效果设置不同的样式
            v.getBackground().mutate().setAlpha(100);
            v.setEnabled(false);
        }
    }

    /**
     * Launches the given intent for a result; the caller gets the RESULT_OK extras set in
     * sendRedPacket under the same requestCode.
     */
    public static void start(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_packet_back) {
            finish();
        } else if (v.getId() == R.id.btn_putin) {
            showPwdDialog();
        }
    }

    private void showPwdDialog() {
        final RxDialogEditSureCancel editSureCancel = new RxDialogEditSureCancel(this);
        // The password input type masks the typed characters.
        editSureCancel.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editSureCancel.getEditText().setHint("请输入登录密码");
        editSureCancel.setCancel("返回");
        editSureCancel.setSure("确定");
        editSureCancel.setTitle("请输入密码");

        editSureCancel.getCancelView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editSureCancel.dismiss();
            }
        });

        editSureCancel.getSureView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before sending; an empty password is caught inside
                // sendRedPacket.
                editSureCancel.dismiss();
                sendRedPacket(editSureCancel.getEditText().getText().toString());
            }
        });
        editSureCancel.show();
    }

    private void sendRedPacket(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            RxToast.error("请输入密码");
            return;
        }
        String title = "";
        // An empty message falls back to the field's hint text as the title.
        if (!TextUtils.isEmpty(etTitle.getText().toString())) {
            title = etTitle.getText().toString();
        } else {
            title = etTitle.getHint().toString();
        }
        SecurityIrreversible irreversible = new SecurityIrreversible();
        // Sends the stored token, the password passed through getMD5ofStr, the title, and the raw
        // count and amount text exactly as typed.
        RetrofitManager.getInstance(this)
                .createReq(API.class)
                .createRedPacket(SpUtil.getInstance(this).getString("token"), irreversible.getMD5ofStr(pwd), title, etNum.getText().toString(), etAmount.getText().toString())
                .enqueue(new MyRetrofitCallback<SendRedPacketModel.DataBean>() {
                    @Override
                    protected void success(SendRedPacketModel.DataBean dataBean, int code) {
                        Intent intent = new Intent();
                        // Hands the new packet's id and description, the app name and packetType
                        // back to the caller.
                        intent.putExtra("envelopesID", dataBean.getPacket_id());
                        intent.putExtra("envelopeMessage", dataBean.getPacket_describe());
                        intent.putExtra("envelopeName", getString(R.string.app_name));
                        intent.putExtra("envelopeType", packetType);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    protected void failed(String errMsg, int code) {
                        // Shows the server's message when there is one, otherwise a generic
                        // failure toast; the screen stays open so the user can try again.
                        if (!TextUtils.isEmpty(errMsg)) {
                            RxToast.showToast(errMsg);
                        } else {
                            RxToast.showToast("创建红包失败");
                        }
                    }
                });
    }
}
