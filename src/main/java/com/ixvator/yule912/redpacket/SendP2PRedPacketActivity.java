/*
 * Lets the user enter an amount and an optional message for a single red packet, checks the amount
 * as it is typed, and sends it after a password prompt. Each edit of the amount field first passes
 * the InputMoney filter, then the text watcher runs checkCount, checkAmount, updateTotalMoney and
 * updateSendButton in that order, sharing packetCount, amountState and packetType. The send button
 * opens a password dialog whose confirm button calls sendRedPacket. A successful response goes
 * back to the launching activity as a RESULT_OK intent, and the screen then finishes.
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

public class SendP2PRedPacketActivity extends BaseActivity implements View.OnClickListener{


    public static final String KEY_GROUP_NUM = "group_num";

    private EditText etAmount;
    private EditText etTitle;
    private TextView tvBottomMoney;
    private TextView peakTypeLabel;
    private Button sendBtn;
    private TextView tvTopMsg;
    private LinearLayout peakAmountLayout;
    private TextView peakAmountIcon;

    /**
     * Holds the result of checkCount: -1 means invalid, and updateSendButton needs a value above 0
     * to enable sending.
     */
    private int packetCount = -1;

    /**
     * Becomes 1 only when checkAmount accepts the amount and stays -1 otherwise, so the send
     * button remains disabled until a valid amount is entered.
     */
    private int amountState = -1;
    /**
     * Selects the branch in checkAmount and updateTotalMoney: 1 shows the amount alone, 0
     * multiplies it by the count. Nothing in this class reassigns it, and it is returned to the
     * caller as envelopeType.
     */
    private int packetType = 1;

    /**
     * Upper bound used by checkCount; a count above 100 is reported and turned into -1.
     */
    private int maxPacketCount = 100;

    /**
     * 红包金额限制
     */
    public double maxLimitMoney = 1000d;

    /**
     * Uses startActivityForResult with the caller's intent and request code, so the intent set in
     * sendRedPacket's success reaches the caller's onActivityResult.
     */
    public static void start(Activity context, Intent data, int code) {
        context.startActivityForResult(data, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needChangeStatusBarColor = true;
        setStatusBarColor(R.color.D9534A);
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate; the matching removeActivity call is in onDestroy.
        ActivityCollector.getInstance().add(this);
    }

    @Override
    protected void onDestroy() {
       hideInput(etAmount);
       hideInput(etTitle);
        super.onDestroy();
        ActivityCollector.getInstance().removeActivity(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_send_p2p_red_packet;
    }


    @Override
    public void initView() {
        AppCompatTextView back= findView(R.id.tv_packet_back);
        back.setOnClickListener(this);
        tvTopMsg = findViewById(R.id.pop_message);
        peakAmountLayout =  findViewById(R.id.ll_peak_amount_layout);
        peakAmountIcon =  findViewById(R.id.tv_peak_amount_icon);
        etAmount =  findViewById(R.id.et_peak_amount);
        peakTypeLabel =  findViewById(R.id.tv_peak_type);
        etTitle =  findViewById(R.id.et_peak_message);
        tvBottomMoney =  findViewById(R.id.tv_amount_for_show);
        sendBtn =  findViewById(R.id.btn_putin);

        // Listeners are attached before resetViews, and resetViews leaves the send button disabled
        // until the first valid edit.
        initListener();
        resetViews();
    }

    private void initListener() {


        sendBtn.setOnClickListener(this);

        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // checkCount hides the top message before checkAmount runs, so any amount error
                // shown by checkAmount is the one left on screen.
                packetCount = checkCount();
                if (packetCount != -1) {
                    amountState = checkAmount();
                }
                updateTotalMoney();
                updateSendButton();
            }
        });

        // The filter runs before the text changes, so afterTextChanged only ever sees input that
        // has at most two decimal places.
        etAmount.setFilters(new InputFilter[]{new InputMoney()});
    }

    /**
     * 对金额进行检测
     * 返回金额检测结果
     *
     * @return {@code 1} 金额OK
     * {@code -1} 金额为空、为0或不合法
     */
    private int checkAmount() {
        int state = -1;
        String amountStr = etAmount.getText().toString();
        if (!StringUtil.isEmpty(amountStr)) {
            // A leading dot is rejected here, before the string reaches the BigDecimal
            // constructor.
            if (amountStr.startsWith(".")) {
                showTopMsg("请输入正确金额");
                peakAmountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
                return state;
            }
            BigDecimal amount = new BigDecimal(amountStr);
            double averageAmount = amount.doubleValue();

            // Zero, for example "0" or "0.00", is treated as the neutral starting state: no error
            // and no red border, but state stays -1.
            if (averageAmount == 0) {//金额为零 为初始状态
                peakAmountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
                hideTopMsg();
                return state;
            }
            // For example "25" shows the minimum message and returns -1, while "50" continues to
            // the limit check.
            if (averageAmount < 30) {//金额不能小于30章鱼丸
                showTopMsg("单个红包金额不可低于30章鱼丸");
                peakAmountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
                return state;
            }

            // With maxLimitMoney at 1000, "1500" fails with the limit message and "500" sets state
            // to 1 with a plain background.
            if (packetType == 1) {

                if (averageAmount > maxLimitMoney) {//普通红包  总金额不可超过上限
                    showTopMsg("红包总金额不可超过"+StringUtil.formatMoney(maxLimitMoney)+"章鱼丸");
                    peakAmountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
                    return state;
                }else {
                    state = 1;
                    peakAmountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
                    hideTopMsg();
                }

            } else if (packetType == 0) {

                if (averageAmount > maxLimitMoney) {//群发包  总金额不可超过上限
                    showTopMsg("红包总金额不可超过"+maxLimitMoney+"章鱼丸");
                    peakAmountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round_stroke);
                    return state;
                }else {
                    state = 1;
                    hideTopMsg();
                    peakAmountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
                }
            }
        } else {
            hideTopMsg();
            peakAmountLayout.setBackgroundResource(R.drawable.jrmf_rp_bg_white_round);
        }
        return state;
    }


    private void updateTotalMoney() {
        // The count is fixed at 1, so the parse below leaves it at 1 and the total equals the
        // amount.
        int count = 1;
        if (!StringUtil.isEmpty(count+"") && StringUtil.isNumber(count+"")) {
            BigDecimal packetcount = new BigDecimal(count+"");
            count = packetcount.intValue();
        }

        float amount = 0f;
        String amountStr = etAmount.getText().toString();

        if (!StringUtil.isEmpty(amountStr)) {
            if (amountStr.startsWith(".")) {
                amount = 0f;
            } else {
                BigDecimal amountDeci = new BigDecimal(amountStr);
                amount = amountDeci.floatValue();
            }
        }

        // Empty input, a leading dot or a zero amount all reach the else branch and show "0.00".
        if (count > 0 && amount > 0) {
            if (packetType == 1) {
                BigDecimal amountDeci = new BigDecimal(amountStr);
                // Rounds half up to two places for display, so "50" shows "50.00" and "12.5" shows
                // "12.50".
                amountDeci = amountDeci.setScale(2, BigDecimal.ROUND_HALF_UP);
                tvBottomMoney.setText(amountDeci.toString());
            } else if (packetType == 0) {
                BigDecimal amountDeci = new BigDecimal(amountStr);
                BigDecimal countDeci = new BigDecimal(count);

                BigDecimal multiplyResult = amountDeci.multiply(countDeci);
                multiplyResult = multiplyResult.setScale(2, BigDecimal.ROUND_HALF_UP);
                tvBottomMoney.setText(multiplyResult.toString());
            }
        } else {
            tvBottomMoney.setText("0.00");
        }
    }


    private void updateSendButton() {
        // Disables first, then enables only when both the count and the amount checks passed.
        setClickable(sendBtn, false);

        if (packetCount > 0) {
            if (amountState > 0) {
                setClickable(sendBtn, true);
            }
        }
    }


    private int checkCount() {
        int cnt = -1;
        // Because count is always 1, cnt becomes 1 and only the hideTopMsg branch runs. The zero
        // and above-maxPacketCount messages cannot appear with this value.
        int count = 1;
            if (!StringUtil.isEmpty(count+"")) {
                if (StringUtil.isNumber(count+"")) {
                    BigDecimal packetcount = new BigDecimal(count+"");
                    cnt = packetcount.intValue();
                    if (cnt == 0) {
                        cnt = -1;
                        showTopMsg("至少需要设置1个红包");
                    } else if (cnt > maxPacketCount) {
                        cnt = -1;
                        showTopMsg("一次最多可发"+maxPacketCount+"个红包");
                    } else {
                        hideTopMsg();
                    }
                } else {

                    showTopMsg("请输入正确个数");
                }

            } else {
                hideTopMsg();

            }


        return cnt;
    }

    private void showTopMsg(String message) {
        tvTopMsg.setText(message);
        tvTopMsg.setVisibility(View.VISIBLE);
    }

    private void hideTopMsg() {
        tvTopMsg.setText("");
        tvTopMsg.setVisibility(View.INVISIBLE);
    }


    private void resetViews() {
        tvTopMsg.setVisibility(View.INVISIBLE);
        // Background alpha of 80 out of 255 makes the message bar translucent; mutate keeps the
        // change off other views that share the drawable.
        tvTopMsg.getBackground().mutate().setAlpha(80);//0~255透明度值


        tvBottomMoney.setText("0.00");

        setClickable(sendBtn, false);
    }

    public void setClickable(View view, boolean canClick) {
        if (canClick) {
            // Enabled buttons get full opacity and disabled ones alpha 100, so the state is
            // visible as well as functional.
            view.getBackground().mutate().setAlpha(255);
            view.setEnabled(true);
        } else {

            view.getBackground().mutate().setAlpha(100);
            view.setEnabled(false);
        }
    }

    @Override
    public void initData() {



    }

    private class InputMoney implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {
            //开头输入小数点时补0
            if (source.toString().equals(".") && dstart == 0 && dend == 0) {
                // Typing "." into an empty field replaces the text with "0." and puts the cursor
                // after the dot.
                etAmount.setText("0" + source + dest);
                etAmount.setSelection(2);
            }
            // Any insertion starting at index 8 or later is dropped, for example a ninth character
            // typed at the end of "12345678".
            if (dstart >= 8) {//最多输入8位
                return "";
            }
            //如果已经有点的存在
            if (dest.toString().indexOf(".") != -1) {
                // For dest "12.34", the dot is at 2 and the length is 5, so two decimals already
                // exist. An insertion at index 5 (5-5 < 3) is dropped, while one at index 0 is
                // allowed.
                if ((dest.length() - dest.toString().indexOf(".")) > 2 && (dest.length() - dstart) < 3) {
                    return "";
                }
            }
            // Returning null accepts the source text unchanged.
            return null;
        }
    }

    private void sendRedPacket(String pass){

        // An empty password shows an error toast and sends no request.
        if (TextUtils.isEmpty(pass)){
            RxToast.error("请输入密码");
            return;
        }
        // An empty message falls back to the field's hint text as the packet title.
        String envelopeTitle="";
        if (!TextUtils.isEmpty(etTitle.getText().toString())){
            envelopeTitle = etTitle.getText().toString();
        }else {
            envelopeTitle = etTitle.getHint().toString();
        }
        SecurityIrreversible secret = new SecurityIrreversible();
        // Sends the stored "token", the result of getMD5ofStr on the password rather than the
        // typed text, the title, the literal "1" and the raw amount string.
        RetrofitManager.getInstance(this).createReq(API.class).createRedPacket(SpUtil.getInstance(this).getString("token"),
                secret.getMD5ofStr(pass),envelopeTitle,"1", etAmount.getText().toString()).
                enqueue(new MyRetrofitCallback<SendRedPacketModel.DataBean>() {
                    @Override
                    protected void success(SendRedPacketModel.DataBean dataBean, int resultCode) {
                        // Packet id, description, app name and packetType are handed back so the
                        // caller can show the sent packet.
                        Intent intent = new Intent();
                        intent.putExtra("envelopesID",dataBean.getPacket_id());
                        intent.putExtra("envelopeMessage",dataBean.getPacket_describe());
                        intent.putExtra("envelopeName", getString(R.string.app_name));
                        intent.putExtra("envelopeType", packetType);

                        setResult(Activity.RESULT_OK,intent);
                        finish();
                    }

                    @Override
                    protected void failed(String errMsg, int resultCode) {
                        // Shows the server's message when there is one; otherwise a generic
                        // creation-failed toast. The screen stays open so the user can retry.
                        if (!TextUtils.isEmpty(errMsg)){
                            RxToast.showToast(errMsg);
                        }else {
                            RxToast.showToast("创建红包失败");
                        }
                    }
                });
    }


    @Override
    public void onClick(View view) {

        int id = view.getId();
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        if (id == R.id.tv_packet_back) {
            finish();
        }else if (id == R.id.btn_putin) {

            showPwdDialog();
        }
    }

    private void showPwdDialog(){
        RxDialogEditSureCancel editSureCancel = new RxDialogEditSureCancel(this);
        // The password input type masks the typed characters.
        editSureCancel.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editSureCancel.getEditText().setHint("请输入登录密码");
        editSureCancel.setCancel("返回");
        editSureCancel.setSure("确定");
        editSureCancel.setTitle("请输入密码");
        editSureCancel.getCancelView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSureCancel.dismiss();
            }
        });

        editSureCancel.getSureView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the request starts, and an empty entry is caught
                // by sendRedPacket rather than here.
                editSureCancel.dismiss();
                sendRedPacket(editSureCancel.getEditText().getText().toString());
            }
        });

        editSureCancel.show();
    }


}
