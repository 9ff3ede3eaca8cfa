/*
 * Shows a web page in a WebView and offers four extra tools from a bottom navigation bar: a
 * three-way currency converter, a discount-code sheet, an adviser QR-code dialog and a teaching
 * dialog. onCreate reads the page URL, title, discount-code details and teaching ids from the
 * launching Intent. It then builds the views, loads the URL and prefetches exchange rates through
 * the shared APiService. The converter sheet only exists after a rate fetch succeeds, so its
 * fields and currency slots stay null until then. The converter's currency slots are changed by a
 * round trip to ExChangeActivity that returns through onActivityResult. Every network call
 * subscribes on the IO scheduler and delivers on the main thread, so the callbacks can touch views
 * directly.
 */
package android.tangerine.link.tangerine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.tangerine.link.tangerine.helper.RetrofitUtil;
import android.tangerine.link.tangerine.helper.ShapeUtils;
import android.tangerine.link.tangerine.service.APiService;
import android.tangerine.link.tangerine.service.CurrencyList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jarvan.fluwx.handler.WXAPiHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WebViewActivity extends AppCompatActivity {
    static final String TAG = "WebViewActivity";
    private Toolbar toolbar;
    private TextView tv_title;
    private WebView webView;
    private ProgressBar progressBar;

    private BottomNavigationView navigationView;

    /**
     * Discount-code details come from Intent extras. The two time fields are numeric strings that
     * initCodeSheetDialog parses with Integer.valueOf and shows as a validity range.
     */
    private String code;
    private String codeStartTime;
    private String codeEndTime;
    private String codeDesc;
    private TextView codeTV;
    private BottomSheetDialog codeSheetDialog;

    /**
     * These are the converter's three amount fields, one per currency slot. They stay null until
     * initExchangeSheetDialog runs after a successful rate fetch, which is why the navigation1
     * handler null-checks editText1.
     */
    private EditText editText1,editText2,editText3;

    /**
     * Holds a comma-separated list of teaching ids from the Intent. "0" or an empty string means
     * there is no teaching, and otherwise only the first id is fetched.
     */
    private String teachingId;

    private String url;

    /**
     * Stays null until a rate fetch succeeds and finds CNY. navigation1 uses that null to decide
     * whether it must fetch again before showing the sheet.
     */
    private BottomSheetDialog exchangeSheetDialog;
    /**
     * These are the three converter slots, in screen order. initData fills them with CNY, USD and
     * EUR, and onActivityResult replaces them with the user's picks.
     */
    private CurrencyList.Currency oneCurrency;
    private CurrencyList.Currency twoCurrency;
    private CurrencyList.Currency threeCurrency;
    /**
     * Holds the full currency list from the last successful fetch, passed whole to the picker in
     * switchCurrency.
     */
    private List<CurrencyList.Currency> currencyData;

    private APiService service;
    // View.OnClickListener 是 Android UI 的事件监听接口，View 点击后执行方法回调OnClick 方法
    View.OnClickListener mToobarNavigationOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(webView.canGoBack()){
                webView.goBack();
            }else{
                finish();
            }
        }
    };

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.activity_webview);

        toolbar = findViewById(R.id.toolbar);
        tv_title = findViewById(R.id.tv_title);
        webView = findViewById(R.id.wv_webview);
        progressBar = findViewById(R.id.progressBar);
        navigationView = findViewById(R.id.navigation);


        //setSupportActionBar 就是把Toolbor作为ActionBar。
        setSupportActionBar(toolbar);

        // Makes the status and navigation bars translucent on KitKat and later, so the layout
        // draws behind them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //透明导航栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        //Intent 作为中转站
        Intent intent = getIntent();

        // 一条接一条获取
        String title = intent.getStringExtra("title");
        String id = intent.getStringExtra("id");
        url=intent.getStringExtra("url");
        code=intent.getStringExtra("code");
        codeStartTime=intent.getStringExtra("codeStartTime");
        codeEndTime=intent.getStringExtra("codeEndTime");
        codeDesc=intent.getStringExtra("codeDesc");
        teachingId=intent.getStringExtra("teachingId");

        // One Retrofit service instance is shared by every request in this activity: rates,
        // adviser, adviser log and teaching detail.
        service = RetrofitUtil.getInstance().createService(APiService.class);

        // Blanks the toolbar's own title so tv_title is the only title shown. The WebChromeClient
        // later replaces tv_title's text with the loaded page's title.
        toolbar.setTitle("");

        tv_title.setText(title);

        setSupportActionBar(toolbar);
        //点击导航图标返回上一个页面
        toolbar.setNavigationOnClickListener(mToobarNavigationOnclick);

        // The order matters here. initCodeSheetDialog reads the code fields read from the Intent
        // above, and initWebView installs the clients and enables JavaScript before loadUrl starts
        // the first load.
        initNavigationView();
        initCodeSheetDialog();
        initWebView();
        webView.loadUrl(url);
        // Prefetches rates with a do-nothing callback so the converter sheet is already built when
        // the user first taps it.
        initData(new Completed(){

            @Override
            public void completed(){

            }
        });
    }

    /**
     * Shows the progress bar, posts the currency request and, on success, fills the three slots
     * and builds the converter sheet before calling completed. onCompleted hides the bar after
     * onNext has run. onError hides it and shows a toast instead.
     */
    private void initData(Completed completed) {
        progressBar.setVisibility(View.VISIBLE);
        service.postCurrency()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CurrencyList>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG,"onCompleted");
                        progressBar.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG,"error == "+e.getMessage());
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(WebViewActivity.this, "获取汇率失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(CurrencyList response) {
                        Log.d(TAG,"response == "+response.getTime());

                        currencyData = response.getData();

                        // Scans the whole list by currency code. A code that appears twice leaves
                        // its last entry in the slot, and a code that is absent leaves that slot
                        // unchanged, which means null on the first fetch.
                        for (CurrencyList.Currency currency:currencyData) {
                            if (currency.getName().equals("CNY")){
                                oneCurrency=currency;
                            }
                            if (currency.getName().equals("USD"))twoCurrency=currency;
                            if (currency.getName().equals("EUR")) threeCurrency=currency;
                        }

                        // The sheet is built only after all three slots are set, because
                        // updateExchangeSheetDialog reads every slot.
                        initExchangeSheetDialog();

                        // The callback only runs after a successful response has been handled. On
                        // error it never runs; onError tells the user with a toast instead.
                        completed.completed();
                    }
                });
    }

    /**
     * A callback run on the main thread once rates have been handled. navigation1 passes one that
     * shows the sheet once it exists.
     */
    @FunctionalInterface
    interface Completed {
        void completed();
    }

    /**
     * Inflates the converter sheet, fills its three currency rows and wires each row tap to the
     * picker. It also wires each amount field's text watcher and focus listener. It returns
     * without building anything when CNY was not found, leaving exchangeSheetDialog null so the
     * next navigation1 tap fetches again.
     */
    private void initExchangeSheetDialog() {
        if (oneCurrency == null) return;

        exchangeSheetDialog = new BottomSheetDialog(WebViewActivity.this,R.style.BottomSheetStyle);
        exchangeSheetDialog.setContentView(R.layout.exchange_webview);
        updateExchangeSheetDialog();

        // The three rows map to slots 1, 2 and 3. switchCurrency passes that index to the picker,
        // and onActivityResult uses it to know which slot to replace.
        exchangeSheetDialog.findViewById(R.id.view1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCurrency(1);
            }
        });
        exchangeSheetDialog.findViewById(R.id.view2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCurrency(2);
            }
        });
        exchangeSheetDialog.findViewById(R.id.view3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCurrency(3);
            }
        });
        // The close icon only cancels the sheet. The sheet and its field values are kept and shown
        // again on the next navigation1 tap.
        ImageView close = exchangeSheetDialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exchangeSheetDialog.cancel();
            }
        });
        editText1 = exchangeSheetDialog.findViewById(R.id.editText1);
        editText2 = exchangeSheetDialog.findViewById(R.id.editText2);
        editText3 = exchangeSheetDialog.findViewById(R.id.editText3);
        editText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The focus check stops a feedback loop. Setting the other two fields' text fires
                // their watchers too, but they lack focus, so only the field the user is typing in
                // drives the conversion.
                if (editText1.hasFocus()) {
                    // An empty field, or a lone "." or "-" still being typed, counts as 0, so
                    // clearing it sets the other two fields to "0.0000" rather than leaving stale
                    // values.
                    double a = s.toString().matches("-?\\.?")?0:Double.valueOf(s.toString());
                    // The amount is first scaled by its own slot's rate into a common value b,
                    // then divided by each other slot's rate. For example, with rates "1", "7.2"
                    // and "8", typing 72 gives b = 72, field 2 shows "10.0000" and field 3 shows
                    // "9.0000".
                    double b = a*Double.valueOf(oneCurrency.getRate());
                    editText2.setText(String.format("%.4f",b/Double.valueOf(twoCurrency.getRate())));
                    editText3.setText(String.format("%.4f",b/Double.valueOf(threeCurrency.getRate())));
                }
            }
        });
        editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // When a field gains focus it is reset to "1", so the other two show the value of
                // one unit. It is also coloured as the input while the other two take the plain
                // text colour.
                if (hasFocus){
                    resetEditText(editText1);
                    editText1.setTextColor(getResources().getColor(R.color.exchange_input_color));
                    editText2.setTextColor(getResources().getColor(R.color.exchange_text_color));
                    editText3.setTextColor(getResources().getColor(R.color.exchange_text_color));
                }
            }
        });
        editText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This mirrors the first field's watcher, converting from slot 2 through b into
                // slots 1 and 3.
                if (editText2.hasFocus()) {
                    double a = s.toString().matches("-?\\.?")?0:Double.valueOf(s.toString());
                    double b = a*Double.valueOf(twoCurrency.getRate());
                    editText1.setText(String.format("%.4f",b/Double.valueOf(oneCurrency.getRate())));
                    editText3.setText(String.format("%.4f",b/Double.valueOf(threeCurrency.getRate())));
                }

            }
        });
        editText2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus){
                    resetEditText(editText2);
                    editText2.setTextColor(getResources().getColor(R.color.exchange_input_color));
                    editText1.setTextColor(getResources().getColor(R.color.exchange_text_color));
                    editText3.setTextColor(getResources().getColor(R.color.exchange_text_color));
                }
            }
        });
        editText3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This mirrors the first field's watcher, converting from slot 3 through b into
                // slots 1 and 2.
                if (editText3.hasFocus()) {
                    double a = s.toString().matches("-?\\.?")?0:Double.valueOf(s.toString());
                    double b = a*Double.valueOf(threeCurrency.getRate());
                    editText1.setText(String.format("%.4f",b/Double.valueOf(oneCurrency.getRate())));
                    editText2.setText(String.format("%.4f",b/Double.valueOf(twoCurrency.getRate())));
                }
            }
        });
        editText3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    resetEditText(editText3);
                    editText3.setTextColor(getResources().getColor(R.color.exchange_input_color));
                    editText1.setTextColor(getResources().getColor(R.color.exchange_text_color));
                    editText2.setTextColor(getResources().getColor(R.color.exchange_text_color));
                }
            }
        });
        // Pressing Enter in the last field closes the sheet. Returning false lets the key event
        // still reach the field.
        editText3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode==KeyEvent.KEYCODE_ENTER){
                    exchangeSheetDialog.cancel();
                }
                return false;
            }
        });
    }

    /**
     * Putting "1" in the field fires its watcher when the field has focus, so the other two fields
     * are recomputed for one unit. The cursor is moved after the "1" once 100 ms have passed, and
     * index 1 is the end of that one-character text.
     */
    private void resetEditText(EditText editText){
        editText.setText("1");
        // 延迟设置光标，等待文本更新完成
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.setSelection(1);
            }
        },100);
    }

    /**
     * Fills each row with a circle-cropped logo loaded by Glide, the currency code and the Chinese
     * name. It runs when the sheet is built and again after a slot changes, and it needs all three
     * slots to be non-null.
     */
    private void updateExchangeSheetDialog() {
        RequestOptions options = RequestOptions.circleCropTransform();
        ImageView icon_1 = exchangeSheetDialog.findViewById(R.id.icon_1);
        Glide.with(this).load(ShapeUtils.imageUrl(oneCurrency.getCt_logo(),null)).apply(options).into(icon_1);
        TextView name_1 = exchangeSheetDialog.findViewById(R.id.name_1);
        name_1.setText(oneCurrency.getName());
        TextView subname1 = exchangeSheetDialog.findViewById(R.id.subname1);
        subname1.setText(oneCurrency.getName_cn());

        ImageView icon_2 = exchangeSheetDialog.findViewById(R.id.icon_2);
        Glide.with(this).load(ShapeUtils.imageUrl(twoCurrency.getCt_logo(),null)).apply(options).into(icon_2);
        TextView name_2 = exchangeSheetDialog.findViewById(R.id.name_2);
        name_2.setText(twoCurrency.getName());
        TextView subname2 = exchangeSheetDialog.findViewById(R.id.subname2);
        subname2.setText(twoCurrency.getName_cn());

        ImageView icon_3 = exchangeSheetDialog.findViewById(R.id.icon_3);
        Glide.with(this).load(ShapeUtils.imageUrl(threeCurrency.getCt_logo(),null)).apply(options).into(icon_3);
        TextView name_3 = exchangeSheetDialog.findViewById(R.id.name_3);
        name_3.setText(threeCurrency.getName());
        TextView subname3 = exchangeSheetDialog.findViewById(R.id.subname3);
        subname3.setText(threeCurrency.getName_cn());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one switchCurrency starts the picker with, and result code 2 marks
        // a returned choice. Any other result, such as backing out of the picker, leaves the slots
        // untouched.
        if (requestCode == 1 && resultCode == 2){
            int index = data.getIntExtra("index",0);
            CurrencyList.Currency currency = data.getParcelableExtra("currency");

            // An index outside 1 to 3 changes no slot, but the rows are still refreshed and a
            // field is still reset below.
            switch (index){
                case 1:oneCurrency=currency;break;
                case 2:twoCurrency=currency;break;
                case 3:threeCurrency=currency;break;
            }
            updateExchangeSheetDialog();
            // Resetting the focused field to "1" makes its watcher recompute the other two with
            // the new rate. When neither of the first two fields has focus, the third is reset.
            if(editText1.hasFocus())resetEditText(editText1);
            else if (editText2.hasFocus())resetEditText(editText2);
            else resetEditText(editText3);
        }
    }

    private void switchCurrency(int index) {
        Intent intent = new Intent(this, ExChangeActivity.class);
        // The list is copied into an ArrayList because putParcelableArrayListExtra takes that
        // type. The picker receives every currency, the slot index and the slot's current
        // currency.
        ArrayList<CurrencyList.Currency> data = new ArrayList<>();
        data.addAll(currencyData);
        intent.putParcelableArrayListExtra("LIST",data);
        intent.putExtra("index",index);

        switch (index){
            case 1:intent.putExtra("currency",oneCurrency);break;
            case 2:intent.putExtra("currency",twoCurrency);break;
            case 3:intent.putExtra("currency",threeCurrency);break;
        }

        startActivityForResult(intent,1);
    }

    /**
     * The sheet is built once in onCreate even when there is no code, because navigation2 only
     * decides at show time. The copy button puts codeTV's text on the clipboard, shows a toast and
     * closes the sheet.
     */
    private void initCodeSheetDialog() {
        codeSheetDialog = new BottomSheetDialog(WebViewActivity.this);
        codeSheetDialog.setContentView(R.layout.code_webview);
        TextView copy = codeSheetDialog.findViewById(R.id.copy);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("Label", codeTV.getText());
                cm.setPrimaryClip(mClipData);
                Toast.makeText(WebViewActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                codeSheetDialog.cancel();
            }
        });
        codeTV = codeSheetDialog.findViewById(R.id.code);
        codeTV.setText(code);
        TextView dec = codeSheetDialog.findViewById(R.id.dec);
        dec.setText(codeDesc);
        TextView time = codeSheetDialog.findViewById(R.id.time);
        // The validity line is shown only when both times are positive, each formatted as
        // yyyy.MM.dd by ShapeUtils.timeStampDate. A start time of "0", for example, leaves the
        // line blank.
        if (Integer.valueOf(codeStartTime)>0 && Integer.valueOf(codeEndTime)>0){
            time.setText("有效期："+ShapeUtils.timeStampDate(Integer.valueOf(codeStartTime),"yyyy.MM.dd")+" - "+ShapeUtils.timeStampDate(Integer.valueOf(codeEndTime),"yyyy.MM.dd"));
        }else{
            time.setText("");
        }
        ImageView close = codeSheetDialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeSheetDialog.cancel();
            }
        });
    }

    /**
     * Each navigation3 tap fetches adviser data afresh and builds a new dialog from it in onNext.
     * The progress bar is handled the same way as in initData.
     */
    private void getAdviser() {
        progressBar.setVisibility(View.VISIBLE);
        service.postAdviser("adviser")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Map>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG,"onCompleted");
                        progressBar.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG,"error == "+e.getMessage());
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(WebViewActivity.this, "获取顾问失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Map response) {
                        Log.d(TAG,"response == "+response);
                        initAdviserAlertDialog(response);
                    }
                });

    }

    /**
     * Expects a response shaped like {"data": {"id": ..., "qrcode": ...}}. The id is sent back in
     * the adviser log call, and the qrcode value is turned into an image URL by
     * ShapeUtils.imageUrl.
     */
    private void initAdviserAlertDialog(Map  response) {
        Map data = (Map)response.get("data");
        String id = (String) data.get("id");
        String qrcode = (String) data.get("qrcode");
        final AlertDialog adviserAlertDialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.adviser_webview, null);
        adviserAlertDialog.setView(view);

        ImageView QRcodeIV = view.findViewById(R.id.QRcodeIV);
        Glide.with(this).load(ShapeUtils.imageUrl(qrcode,null)).into(QRcodeIV);

        Button saveQRcode = view.findViewById(R.id.saveQRcode);
        saveQRcode.setBackground(ShapeUtils.getRoundRectDrawable(this,4, Color.parseColor("#686868"),true,0));
        saveQRcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adviserAlertDialog.cancel();

                // The dialog closes first. The QR image is saved only when storage permission is
                // already granted, and on a tap without permission the only effect is the
                // permission request with code 1.
                if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    //进行权限请求
                    ActivityCompat.requestPermissions(WebViewActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1   );
                }else{
                    // The bitmap is built from the ImageView's drawing cache, which is turned on
                    // just for this capture and off again afterwards.
                    QRcodeIV.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(QRcodeIV.getDrawingCache());
                    QRcodeIV.setDrawingCacheEnabled(false);
                    saveImg(bitmap);
                }

                // The adviser log call is sent on every tap, whether or not the image was saved,
                // and its result is only logged. The WeChat prompt then opens straight away
                // without waiting for it.
                service.postAddAdviserLog(id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Map>() {
                            @Override
                            public void onCompleted() {
                                Log.d(TAG,"onCompleted");

                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.d(TAG,"error == "+e.getMessage());
                            }

                            @Override
                            public void onNext(Map response) {
                                Log.d(TAG,"response == "+response);
                            }
                        });
                initWechatAlertDialog();
            }
        });

        ImageView close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adviserAlertDialog.cancel();
            }
        });

        // The window settings are applied after show(). The null background lets the inflated
        // layout's own background show, and taps outside do not dismiss the dialog.
        adviserAlertDialog.show();

        Window window = adviserAlertDialog.getWindow();
        window.setBackgroundDrawable(null);
        adviserAlertDialog.setCanceledOnTouchOutside(false);
    }

    private void saveImg(Bitmap bitmap) {


        // The file name is the current time in milliseconds plus ".JPEG", so saves made at
        // different moments do not overwrite each other.
        if (ShapeUtils.saveImageToGallery(WebViewActivity.this,bitmap,System.currentTimeMillis()+".JPEG")){
            Toast.makeText(WebViewActivity.this, "保存图片成功", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(WebViewActivity.this, "保存图片失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Shows a prompt whose button closes it and asks the WX API held by WXAPiHandler to open its
     * app. A false return from openWXApp shows a failure toast.
     */
    private void  initWechatAlertDialog(){
        final AlertDialog wechatAlertDialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.wechat_webview, null);
        wechatAlertDialog.setView(view);
        // The button in this layout uses the same saveQRcode id as the adviser layout.
        Button open = view.findViewById(R.id.saveQRcode);
        open.setBackground(ShapeUtils.getRoundRectDrawable(this,4, Color.parseColor("#686868"),true,0));
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatAlertDialog.cancel();

                if (!WXAPiHandler.INSTANCE.getWxApi().openWXApp()){
                    Toast.makeText(WebViewActivity.this, "打开失败", Toast.LENGTH_SHORT).show();
                }


            }
        });

        ImageView close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                wechatAlertDialog.cancel();
            }
        });

        wechatAlertDialog.show();

        Window window = wechatAlertDialog.getWindow();
        window.setBackgroundDrawable(null);
        wechatAlertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Fetches one teaching item by id and hands the response to initTeachingDialog. The progress
     * bar and error toast follow the same pattern as the other requests.
     */
    private void getTeachingDetail(final String teachingDetailId) {

        progressBar.setVisibility(View.VISIBLE);

        service.getTeachingSearchDetail(teachingDetailId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Map>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG,"onCompleted");
                        progressBar.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG,"error == "+e.getMessage());
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(WebViewActivity.this, "获取教学失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Map response) {
                        Log.d(TAG,"response == "+response);
                        initTeachingDialog(response);
                    }
                });

    }

    private void initTeachingDialog(Map response) {
        // Unwraps the "data" map from the response and passes it to TeachingDialog.Builder, which
        // builds and shows the dialog.
        Map data = (Map)response.get("data");
        new TeachingDialog.Builder(this,data).show();
    }

    /**
     * Marks the first child as selected and routes each of the four items to its tool. Returning
     * true keeps the tapped item shown as selected, and an unknown item returns false.
     */
    private void initNavigationView() {
        //getChildAt()这个方法返回ViewGroup中指定下标的View（一般用来获取下一层直接子View）；
        navigationView.getChildAt(0).setSelected(true);
    //setOnNavigationItemSelectedListener()自定义BottomNavigationView的点击事件
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            // return true Item选中会被显示出来；返回false就不会被选中。
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation1:

                        // The listener already runs on the main thread, so runOnUiThread runs the
                        // Runnable at once rather than posting it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Making editText1 unfocusable drops any focus it had. Its later
                                // requestFocus then fires the focus listener again, so every
                                // opening resets the first field to "1" and recomputes the others.
                                if (editText1 != null)editText1.setFocusable(false);

                                // When the sheet does not exist yet, rates are fetched first and
                                // the sheet is shown from the callback. If the fetch fails,
                                // nothing is shown beyond the error toast.
                                if (exchangeSheetDialog == null){
                                    initData(new Completed(){
                                        @Override
                                        public void completed(){
                                            exchangeSheetDialog.show();
                                            editText1.setFocusableInTouchMode(true);
                                            editText1.setFocusable(true);
                                            editText1.requestFocus();
                                        }
                                    });
                                }else{
                                    exchangeSheetDialog.show();
                                    editText1.setFocusableInTouchMode(true);
                                    editText1.setFocusable(true);
                                    editText1.requestFocus();
                                }

                            }
                        });
                        return true;
                    case R.id.navigation2:

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The sheet opens only for a non-empty code. A null or empty code
                                // shows a toast instead.
                                if (!TextUtils.isEmpty(code)){
                                    codeSheetDialog.show();
                                }else{
                                    Toast.makeText(WebViewActivity.this, "暂无可用的折扣码~", Toast.LENGTH_SHORT).show();
                                }



                            }
                        });
                        return true;
                    case R.id.navigation3:

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                               getAdviser();


                            }
                        });
                        return true;

                    case R.id.navigation4:

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // "0" and "" both mean there is no teaching. Otherwise the list is
                                // split on commas and only the first id is fetched, so "12,34"
                                // fetches "12".
                                if (teachingId.equals("0") || teachingId.equals("")){

                                    Toast.makeText(WebViewActivity.this, "该商家的官网教学正在制作中", Toast.LENGTH_SHORT).show();

                                }else{
                                    String[] ids = teachingId.split(",");
                                    getTeachingDetail(ids[0]);
                                }


                            }
                        });
                        return true;
                }
                return false;
            }
        });
    }


    /**
     * Installs the WebViewClient for link routing and SSL errors, and the WebChromeClient for
     * title updates, then enables JavaScript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(){


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links return false, so they load inside this WebView.
                if (url.startsWith("http:") || url.startsWith("https:") ) {
                    return false;
                }

                // Otherwise allow the OS to handle things like mailto, tel, etc
                try {
                    // Any other scheme goes to the system as an ACTION_VIEW Intent. If starting it
                    // throws, for example because no app handles the scheme, false is returned and
                    // the WebView handles the URL itself.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    WebViewActivity.this.startActivity(intent);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }




            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);  // 证书无效时取消加载
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // Each page's title replaces the title passed in the Intent, so the toolbar
                // follows navigation inside the WebView.
                tv_title.setText(title);

            }
        });



        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);//支持与JS交互


    }

}
