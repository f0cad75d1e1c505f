/*
 * Main screen that shows the selected user's six-digit code as digit images and counts down to the
 * next code. From here the user can also scan in a new secret, pick, rename or delete users, and
 * set the refresh interval and a time offset. StepTimer calls onSecond every second and onStep at
 * each period, and both push values from the TokenManager singleton into the views. The paused
 * flag blocks only these timer-driven redraws, while the next-code button draws no matter what.
 * The timer starts only after tokenReady is set and scannedCode holds a value, which comes either
 * from a stored selected user or from a fresh scan.
 */
package com.daldatec.zhaotoken;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldatec.zhaotoken.use.R;
import com.daldatec.zhaotoken.util.CommonUtil;
import com.daldatec.zhaotoken.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements TimerListener {


    /**
     * These three text views are bound at the end of onCreate; updates reach them later, through
     * timer callbacks and refreshAll.
     */
    TextView countdownText;
    TextView dateText;
    TextView piaoyiText;

    Button nextButton;

    /**
     * Set once a selected user exists or a scan has been added; onResume and the scan handler both
     * need it before they start the timer.
     */
    boolean tokenReady = false;
    /**
     * Holds the selected user name at creation, or the raw scan result after an add; only whether
     * it is null or empty is ever tested.
     */
    String scannedCode = null;
    StepTimer tokenTimer = new StepTimer();
    /**
     * When true, draws made with immediate=false return early, so the code and countdown freeze
     * while the timer keeps running.
     */
    boolean paused = false;
    /**
     * Passed to every generateCode call; nothing in this class changes it.
     */
    boolean autoRefresh = true;

    /**
     * Parallel to permissionLabels: entry i of one matches entry i of the other, and
     * showPermissionRationale relies on that to name denied permissions.
     */
    protected String[] permissions = new String[]{
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
    };
    protected int[] permissionLabels = new int[]{
    R.string.storage,
    R.string.camera,
    };

    /**
     * 按屏幕尺寸定位令牌区域
     */
    private void setupTokenLayout() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Log.d("Daldatec" ,"width:"+dm.widthPixels);
        LinearLayout layout = findViewById(R.id.id_layout_token);
        // Screen height in pixels, used below for the vertical offset of the token box.
        double parentHeight = dm.heightPixels;
        double imageHeight =   CommonUtil.dpToPx(this, 92);
        RelativeLayout.LayoutParams llParams= (RelativeLayout.LayoutParams)layout.getLayoutParams();
        // Width is 82% of the screen width, and the top margin is 36.9% of the screen height minus
        // 70% of 92dp in pixels; for example, a 1920 px screen where 92dp is 276 px gives 708 −
        // 193 = 515 px.
        llParams.width = (int)(dm.widthPixels * 0.82);
        llParams.topMargin=(int)(( parentHeight) * 0.369 )-(int) (imageHeight * (0.7));
        // Because of ALIGN_TOP, the margin counts from the top of id_img_fragment, not from the
        // top of the parent.
        llParams.addRule(RelativeLayout.ALIGN_TOP, R.id.id_img_fragment);
        llParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(llParams);
    }


    /**
     * 打开扫码界面
     */
    private void startScanner() {
        Intent openCameraIntent = new Intent();
        openCameraIntent.setClass(MainActivity.this, MipcaActivityCapture.class);
        openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The scan comes back through onActivityResult, which checks only RESULT_OK and never this
        // request code 0.
        startActivityForResult(openCameraIntent, 0);
    }

    /**
     * 每步倒计时
     */
    @Override
    public void onStep() {
        try {
            TokenManager tokenManager = TokenManager.getInstance();
            // An exception from undoAttempt, code generation or drawing is caught here, so the
            // button reset below still runs at every step.
            tokenManager.undoAttempt();
            String curCode = tokenManager.generateCode(autoRefresh);
            showTokenDigits(curCode);
        }catch(Exception ee){}

        // Restores the enabled look of the next button, undoing the disabled state set when
        // allowAttempt returned false.
        nextButton.setClickable(true);
        nextButton.setBackgroundResource(R.drawable.button_selector);
        nextButton.setTextColor(getResources().getColor(R.color.main_text_color));
    }

    /**
     * 每秒倒计时
     */
    @Override
    public void onSecond() {
        TokenManager tokenManager = TokenManager.getInstance();
        // Goes through showTokenInfo, so nothing changes on screen while paused.
        String countdown = tokenManager.getRemainingSeconds();
        this.showTokenInfo(countdown);
    }


    /**
     * Returns true only when every entry in permissions is already granted. Otherwise it requests
     * the missing ones and returns false, and onRequestPermissionsResult then opens the scanner or
     * marks the token ready.
     */
    protected boolean checkPermissions() {
        List<String> permissionList = new ArrayList<>(permissions.length);

        for (int i = 0; i < permissions.length; i++) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permissions[i])
                != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissions[i]);
            }
        }
        if (permissionList.size() > 0) {
            // This local array shadows the field and holds only the permissions not yet granted.
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            // Below API 23 permissions are granted at install, so an all-granted result goes
            // straight to onRequestPermissionsResult, which runs the same follow-up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(permissions, R.id.id_base_activity_request_permission_code);
            } else {
                int[] permissionsResult = new int[permissions.length];
                for (int i = 0; i < permissionsResult.length; i++) {
                    permissionsResult[i] = PackageManager.PERMISSION_GRANTED;
                }
                this.onRequestPermissionsResult(R.id.id_base_activity_request_permission_code, permissions, permissionsResult);
            }
            return false;
        }
        return true;
    }


    /**
     * Refreshes the countdown texts, resets the attempt count, then generates and draws the
     * current code and re-enables the next button. It runs after a scan is added, after a user
     * switch and after an offset change. Both draws honour paused, so while paused only the
     * attempt reset and the button take effect.
     */
    public void refreshAll(){
        this.onSecond();
        TokenManager tokenManager = TokenManager.getInstance();
        tokenManager.resetAttempts();
        String curCode = tokenManager.generateCode(this.autoRefresh);
        showTokenDigits(curCode);
        nextButton.setClickable(true);
        nextButton.setBackgroundResource(R.drawable.button_selector);
        nextButton.setTextColor(getResources().getColor(R.color.main_text_color));
    }



    /**
     * Maps each denied permission back to its label through the shared index and lists them in a
     * dialog that can't be cancelled; its OK button only closes it. For example, a denied CAMERA
     * alone shows the R.string.camera label.
     */
    protected void showPermissionRationale(List<String> permissionList) {
        if (permissionList == null || permissionList.size() == 0) {
            return;
        }
        StringBuilder permissionsToDisplay = new StringBuilder();
        for (String per : permissionList) {
            for (int i = 0; i < this.permissions.length; i++) {
                if (this.permissions[i].equals(per)) {
                    permissionsToDisplay.append(getString(this.permissionLabels[i])).append(",");
                }
            }
        }
        // Removes the comma appended after the last label.
        permissionsToDisplay.deleteCharAt(permissionsToDisplay.length() - 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.the_following_permissions_are_required, permissionsToDisplay.toString()));
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }





    /**
     * Draw path for the timer, skipped while paused.
     */
    protected void showTokenDigits(String curCode){
        drawTokenImages(curCode, false);
    }




    /**
     * Reads the first six characters of curCode, so the code must be at least six long. Each
     * character c picks the drawable named "tk_"+c by runtime lookup; for example, "507213" shows
     * tk_5, tk_0, tk_7 and so on. immediate=true draws even while paused.
     */
    protected void drawTokenImages(String curCode,boolean immediate) {
        if( !immediate && paused )
        {
            return;
        }

        char[] tk = curCode.toCharArray();
        ImageView tokenImage1 = this.findViewById(R.id.tk_1);
        ImageView tokenImage2 = this.findViewById(R.id.tk_2);
        ImageView tokenImage3 = this.findViewById(R.id.tk_3);
        ImageView tokenImage4 = this.findViewById(R.id.tk_4);
        ImageView tokenImage5 = this.findViewById(R.id.tk_5);
        ImageView tokenImage6 = this.findViewById(R.id.tk_6);

        tokenImage1.setImageResource(getResources().getIdentifier("tk_"+tk[0], "drawable", getPackageName()));
        tokenImage2.setImageResource(getResources().getIdentifier("tk_"+tk[1], "drawable", getPackageName()));
        tokenImage3.setImageResource(getResources().getIdentifier("tk_"+tk[2], "drawable", getPackageName()));
        tokenImage4.setImageResource(getResources().getIdentifier("tk_"+tk[3], "drawable", getPackageName()));
        tokenImage5.setImageResource(getResources().getIdentifier("tk_"+tk[4], "drawable", getPackageName()));
        tokenImage6.setImageResource(getResources().getIdentifier("tk_"+tk[5], "drawable", getPackageName()));

    }

    protected void showTokenInfo(String countdown){
        updateTokenTexts( countdown, false);
    }



    /**
     * Fills the countdown into the token_time_down format string and shows the current date from
     * DateUtils. The drift line is filled only for a nonzero offset and set to empty otherwise. As
     * in drawTokenImages, immediate=true bypasses paused.
     */
    protected void updateTokenTexts(String countdown,boolean immediate) {
        if( !immediate && paused )
        {
            return;
        }
        String downText = getResources().getString(R.string.token_time_down);
        String downInfo = String.format(downText,countdown);

        int iOffset = TokenManager.getInstance().getTimeOffset();
        String piaoyi = "";
        if( iOffset != 0 ) {
            // For example, an offset of -3 gives the prefix string, then " -3 ", then the tail
            // string.
            piaoyi = this.getString(R.string.info_token_piaoyi_pre)+" "+iOffset+" "+this.getString(R.string.info_token_piaoyi_tail);
        }
        countdownText.setText(downInfo);

        String date = DateUtils.formatNow();
        dateText.setText(date);

        piaoyiText.setText(piaoyi);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫描二维码/条码回传
        if (resultCode == RESULT_OK) {
            Bundle bundleExtras=data.getExtras();

            // The scanned secret arrives in the "result" extra of the returned intent.
            final String scan =  bundleExtras.getString("result");

            // Logs only the length of the scan, not its content.
            Log.e("0802","scan: "+scan.length()+" chars");
            // A secret that is already stored is turned away with the same "name exists" message
            // used for duplicate names.
            boolean exist = TokenManager.getInstance().hasTokenValue(scan);
            if( !exist )
            {

                final EditText nameInput = new EditText(this);
               final AlertDialog dialog =  new AlertDialog.Builder(this).setTitle(this.getString(R.string.info_input_user_name))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(nameInput)
                        .setPositiveButton(this.getString(R.string.btn_ok), null)
                        .setNegativeButton(this.getString(R.string.btn_cancel), null)
                        .show();
                // The listener is set after show() so that a rejected name keeps the dialog open
                // for correction; only a successful add dismisses it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String userName = nameInput.getText().toString();
                        // Names must be 3 to 10 characters; "ab", or any name of 11 characters, is
                        // refused.
                        if (userName.length() < 3 || userName.length() > 10) {
                            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.info_user_name_length_error), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        boolean exist =   TokenManager.getInstance().hasUser(userName);
                        if( exist ){
                            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.info_user_name_exist), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The new name becomes the selected user before its token is stored, and
                        // only then are the flags set and the screen refreshed.
                        TokenManager.getInstance().setSelectedUser(userName);
                        TokenManager.getInstance().putToken(userName,scan);
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.info_add_ok_now_user)+userName, Toast.LENGTH_SHORT).show();

                        tokenReady = true;
                        scannedCode = scan;
                        refreshAll();
                        // Starts the timer only if it is not running yet, which covers a first
                        // scan made after onResume had found no token.
                        if (MainActivity.this.tokenReady && MainActivity.this.scannedCode != null && !MainActivity.this.scannedCode.isEmpty() && tokenTimer  != null && tokenTimer .started ==false  ) {
                            tokenTimer.start(TokenManager.getInstance().getStepSeconds());
                        }
                        dialog.dismiss();
                    }
                });


            }else{
                Toast.makeText(this, this.getString(R.string.info_user_name_exist), Toast.LENGTH_SHORT).show();
            }

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered before any start, so every tick reaches onStep and onSecond.
        tokenTimer.addListener(this);

        // The selected user name fills scannedCode; null means no user exists yet, which leads to
        // opening the scanner.
        scannedCode = TokenManager.getInstance().getSelectedUser();

        // When a permission is missing this branch is skipped, and onRequestPermissionsResult
        // makes the same scanner-or-ready choice once the request returns.
        if (this.checkPermissions()) {
            if (scannedCode == null) {
                startScanner();
            } else {
                tokenReady = true;
            }
        }

        setupTokenLayout();

        nextButton = findViewById(R.id.id_btn_next_token);
        nextButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {

                                              // Once allowAttempt is false the button is greyed
                                              // out and made unclickable, yet this click still
                                              // generates and draws a new code below.
                                              if (false == TokenManager.getInstance().allowAttempt()) {
                                                  Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.info_next_reach_max), Toast.LENGTH_SHORT).show();
                                                  nextButton.setClickable(false);
                                                  nextButton.setBackgroundResource(R.drawable.button_sel);
                                                  nextButton.setTextColor(getResources().getColor(R.color.main_text_color_disable));

                                              }

                                              String nextCode = TokenManager.getInstance().generateCode(autoRefresh);

                                              // immediate=true, so a manual next code is shown
                                              // even while paused.
                                              drawTokenImages(nextCode,true);
                                              String countdown = TokenManager.getInstance().getRemainingSeconds();
                                              updateTokenTexts(countdown,true);

                                          }
                                      }

        );



        final ImageView controlButton = findViewById(R.id.id_btn_control);
        final TextView controlText = findViewById(R.id.id_btn_control_text);
        controlButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // Flips only paused and swaps the label and icon;
                                                 // the timer itself keeps running.
                                                 if (MainActivity.this.paused) {
                                                     controlText.setText(MainActivity.this.getString(R.string.btn_stop));
                                                     controlButton.setImageResource(R.drawable.ic_control_stop);
                                                     MainActivity.this.paused = false;
                                                 } else {
                                                     controlText.setText(MainActivity.this.getString(R.string.btn_continue));
                                                     controlButton.setImageResource(R.drawable.ic_control_goon);
                                                     MainActivity.this.paused = true;
                                                 }
                                             }
                                         }

        );




        ImageView pwdButton = findViewById(R.id.id_btn_set_pwd);
        pwdButton.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             startActivity(new Intent(MainActivity.this, SetPasswordActivity.class));
                                         }
                                     }



        );



        ImageView switchButton = findViewById(R.id.id_btn_switch);
        switchButton.setOnClickListener(new UserSwitchListener(this));

        //间隔
        ImageView intervalButton = findViewById(R.id.id_btn_set_jiange);
        intervalButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {

                                                  final  String[] options = new String[]{
                                                          "15s",
                                                          "20s",
                                                          "30s",
                                                           "60s",
                                                  };
                                                  new AlertDialog.Builder(MainActivity.this).setTitle(MainActivity.this.getString(R.string.info_choose_token_jiange))
                                                          .setIcon(android.R.drawable.ic_dialog_info)
                                                          .setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                  String period;
                                                                  // Maps the chosen row to the period string, which
                                                                  // equals 60 divided by its seconds: 15s gives "4",
                                                                  // 20s "3", 30s "2" and 60s "1".
                                                                  switch(which){
                                                                      case 0:
                                                                          period = "4";break;
                                                                      case 1:
                                                                          period = "3";break;
                                                                      case 2:
                                                                          period = "2";break;
                                                                      case 3:
                                                                          period = "1";break;
                                                                     default:
                                                                     period = "4";break;

                                                                  }


                                                                  TokenManager.getInstance().setPeriod(period);

                                                                  int p;
                                                                  if( which>=0 &&  which<4) {
                                                                       p = which;
                                                                  }else{
                                                                       p = 0;
                                                                  }
                                                                  // For example, which=2 gives p=2 and 60/(4−2)=30
                                                                  // seconds, matching "30s"; the range check keeps the
                                                                  // divisor between 1 and 4.
                                                                  int secondPeriod = 60/(4-p);
                                                                  tokenTimer.setPeriod(secondPeriod);
                                                                  Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.info_modify_succeed), Toast.LENGTH_SHORT).show();

                                                                  dialog.dismiss();
                                                              }
                                                          }).setNegativeButton(MainActivity.this.getString(R.string.btn_cancel), null)
                                                          .show();
                                              }
                                          }

        );


        //漂移
        ImageView piaoYiButton = findViewById(R.id.id_btn_set_piaoyi);
        piaoYiButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                final EditText et = new EditText(MainActivity.this);
                                                // Signed whole numbers are allowed, and the text
                                                // goes to setTimeOffset as a string.
                                                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

                                                // Pre-filled with the current offset, with the
                                                // cursor placed after the last digit.
                                                String def = String.valueOf(TokenManager.getInstance().getTimeOffset());
                                                et.setText(def);
                                                et.setSelection(def.length());

                                                new AlertDialog.Builder(MainActivity.this).setTitle(MainActivity.this.getString(R.string.info_input_token_piaoyi))
                                                        .setIcon(android.R.drawable.ic_dialog_info)
                                                        .setView(et)
                                                        .setPositiveButton(MainActivity.this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                                TokenManager.getInstance().setTimeOffset(et.getText().toString());
                                                                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.info_modify_succeed), Toast.LENGTH_SHORT).show();
                                                                // Redraws at once so the new offset shows in the
                                                                // code and in the drift line.
                                                                refreshAll();

                                                            }
                                                        })
                                                        .setNegativeButton(MainActivity.this.getString(R.string.btn_cancel), null)
                                                        .show();
                                            }
                                        }

        );


        //扫码，添加
        ImageView scanButton = findViewById(R.id.id_btn_show_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              startScanner();
                                          }
                                      }

        );


        countdownText = this.findViewById(R.id.id_token_msg_timedown);
        dateText = this.findViewById(R.id.id_token_msg_date);
        piaoyiText = this.findViewById(R.id.id_token_msg_date_fix);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // This runs before the requestCode check and whatever was granted, so the scanner opens,
        // or the token is marked ready, even after a denial.
        if (scannedCode == null) {
            startScanner();
        } else {
            tokenReady = true;
        }

        if (requestCode != R.id.id_base_activity_request_permission_code) {
            return;
        }
        List<String> list = new ArrayList<>(this.permissions.length);
        // Collects only the denied permissions; when all are granted the list is empty and
        // showPermissionRationale returns without a dialog.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                list.add(permissions[i]);
            }
        }
        this.showPermissionRationale(list);

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each resume with a token present generates one code and then starts the timer with
        // TokenManager's step length.
        if (this.tokenReady && this.scannedCode != null && !this.scannedCode.isEmpty()) {
            try {
                TokenManager tokenManager = TokenManager.getInstance();
                tokenManager.generateCode(autoRefresh);
            }catch(Exception ee){}
            tokenTimer.start(TokenManager.getInstance().getStepSeconds());
        }

    }

}
